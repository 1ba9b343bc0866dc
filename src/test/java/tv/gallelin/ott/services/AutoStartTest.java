/*
 * Checks that the auto-start toggle in the player's profile menu decides whether four system
 * wake-ups launch MainActivity: boot completed, package replaced, screen on, and HDMI plugged with
 * state true. After Host opens the player, the test confirms the app started HomeWatcher and runs
 * that service's create and start-command by hand, since Robolectric only records started
 * services. Each wake-up is broadcast three times. Before any toggle nothing starts, after the
 * first click MainActivity starts in a new task, and after the second click nothing starts again.
 */
package tv.gallelin.ott.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent[] wakeUps = {new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED),
            new Intent(Intent.ACTION_SCREEN_ON), new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true)};

    @Test
    public void theMenuTogglesAutoStartAndBootUpgradeScreenOnAndHdmiFollowIt() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Intent watcher = shadowOf(app).getNextStartedService();
        assertEquals(HomeWatcher.class.getName(), watcher.getComponent().getClassName());
        Robolectric.buildService(HomeWatcher.class, watcher).create().startCommand(0, 1);
        ShadowSystemProperties.override("ro.hdmi.device_type", "4");
        for (Intent wakeUp : wakeUps) {
            // The action is the failure message, so a miss names the wake-up that launched
            // something.
            assertNull(wakeUp.getAction(), startedBy(wakeUp));
        }

        Host.press(player, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.button_profil).performClick();
        player.findViewById(R.id.button_auto_start).performClick();
        Host.idle();
        assertTrue(((CheckBox) player.findViewById(R.id.button_auto_start1)).isChecked());
        // The default of false makes a missing key fail the check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAutoStartEnabled", false));
        for (Intent wakeUp : wakeUps) {
            Intent started = startedBy(wakeUp);
            assertEquals(wakeUp.getAction(), MainActivity.class.getName(), started.getComponent().getClassName());
            // Android requires FLAG_ACTIVITY_NEW_TASK for an activity started from outside an
            // activity context.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        player.findViewById(R.id.button_auto_start).performClick();
        Host.idle();
        assertFalse(((CheckBox) player.findViewById(R.id.button_auto_start1)).isChecked());
        for (Intent wakeUp : wakeUps) {
            assertNull(wakeUp.getAction(), startedBy(wakeUp));
        }
    }

    /** The activity the system event started, if any. */
    private Intent startedBy(Intent event) {
        app.sendBroadcast(event);
        Host.idle();
        // getNextStartedActivity removes what it returns, so each call sees only launches since
        // the previous call, or null if there were none.
        return shadowOf(app).getNextStartedActivity();
    }
}
