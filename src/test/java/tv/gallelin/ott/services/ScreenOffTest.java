/*
 * Checks that SCREEN_OFF closes MainActivity while it is starting up. Host.startBackend and
 * Host.activated prepare device code 100200, which is also saved under PREF_DEVICE_CODE before
 * MainActivity is launched. HomeWatcher is then run through create and start-command by hand. The
 * broadcast goes out inside Host.exits, which must return true, and the launcher must then be
 * finishing.
 */
package tv.gallelin.ott.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.activities.login.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {

    @Test
    public void theScreenGoingOffWhileTheAppStartsClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        Host.startBackend();
        Host.activated("100200");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_DEVICE_CODE", "100200").commit();
        Activity launcher = host.start(new Intent(app, MainActivity.class));
        // Checked first, so the later isFinishing cannot come from startup alone.
        assertFalse(launcher.isFinishing());
        Robolectric.buildService(HomeWatcher.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        assertTrue(Host.exits(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Host.idle();
        }));
        assertTrue(launcher.isFinishing());
    }
}
