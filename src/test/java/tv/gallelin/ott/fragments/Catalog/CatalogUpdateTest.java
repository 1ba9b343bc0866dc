/*
 * Checks that while the new day's catalog is still being built, the catalog button only shows a
 * please-update toast and opens no tabs. Once the held background work is released and the build
 * finishes, the button opens the catalog. The executor override runs tasks submitted on the main
 * thread at once and parks the rest in held until the test lets them run.
 */
package tv.gallelin.ott.fragments.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.NightlyRefreshTest;
import tv.gallelin.ott.activities.login.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class CatalogUpdateTest {

    private final Host host = new Host();
    /**
     * Tasks submitted off the main thread, held here until released; access is synchronized on the
     * list because submissions come from other threads.
     */
    private final List<Runnable> held = new ArrayList<>();

    @Test
    public void whileTheNewDaysCatalogIsBuiltTheMenuAsksToWait() throws Exception {
        MainExoPlayerActivity player = host.toPlayer();
        // a slow box: the tasks the app starts off the main thread (the catalog's build) wait
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Submissions from the main thread still run, so only the work started from background
            // threads, which includes the catalog build, is stalled.
            if (Looper.getMainLooper().isCurrentThread()) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            } else synchronized (held) {
                held.add(task);
            }
        });
        NightlyRefreshTest.backOnANewDay(host, player);
        // The flag turning true shows the build has begun and is now stuck behind the held tasks.
        host.until(() -> MainActivity.isUpdateCatalog, 30000);

        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.watch(player, 500);
        player.findViewById(R.id.button_catalog).performClick();
        host.watch(player, 500);
        assertEquals(player.getString(R.string.please_update_catalog), ShadowToast.getTextOfLatestToast());
        // A null tabs view means the catalog screen did not open.
        assertNull(player.findViewById(R.id.tabs));

        synchronized (held) {
            // Hands each held task to the pool in the order it was submitted; the lock keeps the
            // list from changing during the loop.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
        host.until(() -> !MainActivity.isUpdateCatalog, 30000);
        player.findViewById(R.id.button_catalog).performClick();
        host.watch(player, 500);
        assertNotNull(player.findViewById(R.id.tabs));
    }
}
