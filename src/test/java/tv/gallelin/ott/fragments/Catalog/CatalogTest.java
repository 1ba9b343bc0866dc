package tv.gallelin.ott.fragments.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.NightlyRefreshTest;
import tv.gallelin.ott.activities.login.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class CatalogTest {

    private Host host;
    private MainExoPlayerActivity player;

    private <T extends ListFragment> ListView page(Class<T> type) {
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.catalog_title)).getText().toString();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    /** BACK while a catalog programme plays, OK on the leave dialog, then the catalog's LastWatched tab. */
    private ListView leaveToLastWatched() throws InterruptedException {
        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.pass(300);
        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.pass(300);
        Host.dialog().findViewById(R.id.ok).performClick();
        host.watch(player, 1000);
        ((TabLayout) player.findViewById(R.id.tabs)).getTabAt(3).select();
        host.watch(player, 300);
        return page(CatalogPagerFragmentLastWatched.class);
    }

    private String logSince(int from) {
        return Host.backendLog().substring(from);
    }

    @Test
    public void theCatalogListsFilmsSerialsShowsAndWhatWasWatched() throws Exception {
        host = new Host();
        player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.watch(player, 500);
        player.findViewById(R.id.button_catalog).performClick();
        host.watch(player, 500);
        TabLayout tabs = player.findViewById(R.id.tabs);
        assertEquals("Филми Сериали Предавания Последно гледани", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());

        // the letter index jumps the film list to the first title of that letter
        ListView films = page(CatalogPagerFragment.class);
        View letters = player.findViewById(R.id.list_index);
        for (int i = 0; i < ((android.view.ViewGroup) letters).getChildCount(); i++) {
            TextView letter = (TextView) ((android.view.ViewGroup) letters).getChildAt(i);
            if (letter.getText().toString().equals("З")) {
                letter.performClick();
            }
        }
        Host.idle();
        assertTrue(title(films, films.getSelectedItemPosition()), title(films, films.getSelectedItemPosition()).startsWith("З"));

        // a serial opens its episodes under its title, BACK returns to the titles
        tabs.getTabAt(1).select();
        host.watch(player, 300);
        ListView serials = page(CatalogPagerFragmentSerials.class);
        int titles = serials.getCount();
        String serial = title(serials, 0);
        click(serials, 0);
        assertEquals(serial, tabs.getTabAt(1).getText());
        assertTrue(serials.getCount() > 1);
        serials.requestFocus();
        Host.press(player, KeyEvent.KEYCODE_BACK);
        assertEquals("Сериали", tabs.getTabAt(1).getText());
        assertEquals(titles, serials.getCount());

        // so does a show, and the shows come back with their letters once
        tabs.getTabAt(2).select();
        host.watch(player, 300);
        ListView shows = page(CatalogPagerFragmentTvShow.class);
        ViewGroup showLetters = ((View) shows.getParent()).findViewById(R.id.list_index);
        int letterCount = showLetters.getChildCount();
        click(shows, 0);
        shows.requestFocus();
        Host.press(player, KeyEvent.KEYCODE_BACK);
        assertEquals("Предавания", tabs.getTabAt(2).getText());
        assertEquals(letterCount, showLetters.getChildCount());

        // a film plays as catch-up and the catalog closes
        tabs.getTabAt(0).select();
        host.watch(player, 300);
        String film = title(films, 0);
        int logged = Host.backendLog().length();
        click(films, 0);
        host.until(() -> logSince(logged).contains(".m3u8"), 10000);
        assertTrue(logSince(logged), logSince(logged).matches("(?s).*/hls/\\w+/index-\\d+-\\d+\\.m3u8.*"));
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());
        host.pass(65000);

        // leaving it after a minute returns to live and to the catalog, where it is listed as watched
        ListView watched = leaveToLastWatched();
        assertEquals(1, watched.getCount());
        assertEquals(film, title(watched, 0));
        View row = watched.getAdapter().getView(0, null, watched);
        assertEquals(View.VISIBLE, row.findViewById(R.id.catalog_progress).getVisibility());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "last_watched_catalog.json");
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONArray("catalog").getJSONObject(0);
        assertTrue(entry.toString(), entry.getLong("progress_last_watched_ms") > 60000);

        // playing it again offers to continue or start over
        row.findViewById(R.id.layout_catalog_event).performClick();
        host.watch(player, 3000);
        assertEquals("От началото\nПродължи\n", Host.texts(Host.dialog().getWindow().getDecorView()));
        Host.dialog().findViewById(R.id.dialog_next_event).performClick();
        // it continues where it was left (past the 30 s lead-in the stream starts with), not from the start
        TextView position = player.findViewById(R.id.exo_position);
        host.until(() -> {
            String[] time = position.getText().toString().split(":");
            return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]) >= 30;
        }, 30000);

        // OK on its row opens it once: one offer to continue or start over
        watched = leaveToLastWatched();
        watched.getChildAt(0).findViewById(R.id.layout_catalog_event).requestFocus();
        int dialogs = ShadowDialog.getShownDialogs().size();
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        host.watch(player, 3000);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        Host.dialog().findViewById(R.id.dialog_next_event).performClick();

        // Home and back on a new day reloads what was watched while it is listed; the row deleted then leaves the list
        watched = leaveToLastWatched();
        NightlyRefreshTest.backOnANewDay(host, player);
        String today = MainActivity.keyFormatter.format(new Date());
        host.until(() -> today.equals(PreferenceManager.getDefaultSharedPreferences(player).getString("LAST_UPDATE_EPG", ""))
                && !MainActivity.isUpdateCatalog, 30000);
        row = watched.getAdapter().getView(0, null, watched);
        row.findViewById(R.id.layout_delete_item).performClick();
        host.watch(player, 300);
        assertEquals(0, watched.getCount());
        assertEquals("{}", new String(Files.readAllBytes(file.toPath())));

        // Android rebuilds the player (a change it does not take itself, as of the TV's display): the catalog comes back and works
        player = host.recreate(player);
        host.watch(player, 1000);
        tabs = player.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        host.watch(player, 300);
        click(page(CatalogPagerFragmentSerials.class), 0);
        assertEquals(serial, tabs.getTabAt(1).getText());
        tabs.getTabAt(0).select();
        host.watch(player, 300);
        int replayed = Host.backendLog().length();
        click(page(CatalogPagerFragment.class), 0);
        host.until(() -> logSince(replayed).contains(".m3u8"), 10000);
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());
    }
}
