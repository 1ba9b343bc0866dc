/*
 * Pauses and resumes the player with yesterday's date stored as the last EPG load, as if the box
 * stayed on past midnight. The resume must check the account and reload the guide, then play
 * again. The second round starts with a catalog film of another genre playing under a chosen
 * genre; the next day's resume must tune a live channel, the genre's first. backOnANewDay is
 * shared with NightlyRefreshInactiveTest.
 */
package tv.gallelin.ott.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.fragments.Catalog.CatalogPagerFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class NightlyRefreshTest {

    private final Host host = new Host();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void onResumeOnANewDayThePlayerChecksTheAccountAndReloadsTheEpg() throws Exception {
        MainExoPlayerActivity player = host.toPlayer();
        // Log length before the resume, so only entries written after it are checked.
        int logged = Host.backendLog().length();
        backOnANewDay(host, player);

        String today = MainActivity.keyFormatter.format(new Date());
        // The reload is done once LAST_UPDATE_EPG holds today's key; the 3000 ms after it let the
        // login, guide and stream requests reach the log.
        host.until(() -> today.equals(prefs.getString("LAST_UPDATE_EPG", "")), 30000);
        host.pass(3000);
        String log = Host.backendLog().substring(logged);
        assertTrue(log, log.contains("api.provider-tv.example / login -> 200  account 1"));
        assertTrue(log, log.contains("api.provider-tv.example / tv -> 200"));
        assertTrue(log, log.contains("/hls/standart/"));
        // The account is active, so the player stays open.
        assertFalse(player.isFinishing());

        // under a genre (News), a catalog film of another one: the next day's resume tunes its channel live, the new list lacks it
        Host.press(player, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_genre).performClick();
        Host.idle();
        ((ListView) player.findViewById(R.id.genres)).getChildAt(2).performClick();
        host.pass(500);
        Host.press(player, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.button_catalog).performClick();
        host.watch(player, 500);
        ListView films = player.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CatalogPagerFragment).map(f -> ((ListFragment) f).getListView()).findFirst().get();
        // The row's view is built by the adapter, since the list may have no laid-out children to
        // click.
        films.performItemClick(films.getAdapter().getView(0, null, films), 0, films.getItemIdAtPosition(0));
        host.pass(1000);
        int played = Host.backendLog().length();
        backOnANewDay(host, player);
        // A "-now.m3u8" request after the mark shows a live stream was asked for, not the film.
        host.until(() -> Host.backendLog().substring(played).contains("-now.m3u8"), 10000);
        host.until(() -> today.equals(prefs.getString("LAST_UPDATE_EPG", "")), 30000);
        host.pass(3000);
        // the genre's first channel is tuned
        assertEquals("Новини 24", ((TextView) player.findViewById(R.id.textView_channel_on_change)).getText().toString());
    }

    /** The player paused and resumed as with Home and back, after midnight. */
    public static void backOnANewDay(Host host, Activity player) {
        // The controller Host started for this player; get() throws if Host did not start it.
        ActivityController<?> controller = host.started.stream().filter(c -> c.get() == player).findFirst().get();
        controller.pause();
        // the last EPG load was yesterday: stands for the box staying on past midnight
        MainActivity.isUpdateEpg = MainActivity.keyFormatter.format(new Date(System.currentTimeMillis() - 86400000L));
        // Both the static field and the stored preference hold yesterday, so the resume sees the
        // same stale date in each.
        PreferenceManager.getDefaultSharedPreferences(player).edit().putString("LAST_UPDATE_EPG", MainActivity.isUpdateEpg).commit();
        controller.resume();
    }
}
