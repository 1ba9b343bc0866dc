/*
 * Toggles a reminder from the TV guide. RIGHT moves to the next programme of channel 101, and OK
 * sets a reminder: the badge shows, one 101_start; entry is stored, and an alarm is scheduled
 * whose PendingIntent targets ReminderReceiver. A second OK on the same programme hides the badge,
 * empties the stored string and removes the alarm.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.services.ReminderReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class ReminderTest {

    @Test
    public void okOnANextProgrammeSetsItsReminderAlarmAndOkAgainClearsIt() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_PROG_RED);
        host.watch(player, 1500);
        Host.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        host.watch(player, 300);
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        host.watch(player, 300);

        View badge = player.findViewById(R.id.reminder_event);
        assertEquals(View.VISIBLE, badge.getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String stored = prefs.getString("PREF_REMINDERS", "");
        // The start must be a whole number of seconds in milliseconds, hence the trailing 000 in
        // the pattern.
        assertEquals(stored, true, stored.matches("101_\\d+000;"));
        // substring(4, length - 1) drops the "101_" prefix and the final semicolon; for example
        // "101_60000;" gives 60000.
        long start = Long.parseLong(stored.substring(4, stored.length() - 1));
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // peek leaves the alarm scheduled, so the null check at the end sees the app's own cancel.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(start, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(101L, fired.getLongExtra("channel_id", 0));
        assertEquals(start, fired.getLongExtra("start", 0));
        assertEquals(0, fired.getIntExtra("id", -1));
        String[] header = TvGuideTest.header(player);
        // The title extra is the header's time range and then the programme title, one space
        // apart.
        assertEquals(header[2] + " " + header[0], fired.getStringExtra("title"));

        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        host.watch(player, 300);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("", prefs.getString("PREF_REMINDERS", null));
        // The second OK must cancel the alarm as well as clearing the badge and the stored entry.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
