package tv.gallelin.ott.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.activities.login.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NightlyRefreshTest {

    private final Host host = new Host();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void onResumeOnANewDayThePlayerChecksTheAccountAndReloadsTheEpg() throws Exception {
        MainExoPlayerActivity player = host.toPlayer();
        int logged = Host.backendLog().length();
        backOnANewDay(host, player);

        String today = MainActivity.keyFormatter.format(new Date());
        host.until(() -> today.equals(prefs.getString("LAST_UPDATE_EPG", "")), 30000);
        host.pass(3000);
        String log = Host.backendLog().substring(logged);
        assertTrue(log, log.contains("api.provider-tv.example / login -> 200  account 1"));
        assertTrue(log, log.contains("api.provider-tv.example / tv -> 200"));
        assertTrue(log, log.contains("/hls/standart/"));
        assertFalse(player.isFinishing());
    }

    /** The player paused and resumed as with Home and back, after midnight. */
    public static void backOnANewDay(Host host, Activity player) {
        ActivityController<?> controller = host.started.stream().filter(c -> c.get() == player).findFirst().get();
        controller.pause();
        // the last EPG load was yesterday: stands for the box staying on past midnight
        MainActivity.isUpdateEpg = MainActivity.keyFormatter.format(new Date(System.currentTimeMillis() - 86400000L));
        PreferenceManager.getDefaultSharedPreferences(player).edit().putString("LAST_UPDATE_EPG", MainActivity.isUpdateEpg).commit();
        controller.resume();
    }
}
