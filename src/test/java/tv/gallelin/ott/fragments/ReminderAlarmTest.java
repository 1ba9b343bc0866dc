/*
 * Runs a reminder from setting it to its alarm. A programme starting 75 s from now, in
 * Europe/Athens time, is appended to a copy of the programme data; the guide is opened, the cursor
 * moved onto it, and OK sets its reminder. The scheduled alarm is then taken from
 * ShadowAlarmManager, the time is let pass, and its PendingIntent is sent by hand. The dialog must
 * then show the programme and a 30 s countdown, one notification must be posted and the stored
 * reminders emptied. OK on the dialog's first row must tune channel 102, seen as its stream
 * request in the backend log.
 */
package tv.gallelin.ott.fragments;

import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class ReminderAlarmTest {

    @Test
    public void theAlarmShowsTheDueProgrammeWithItsCountdownAndNotificationAndOkTunesIt() throws Exception {
        // the stand-in's schedule with a programme on channel 102 (Новини 24) starting in a minute (Europe/Athens time)
        File data = Host.stubData("reminder-data");
        // withNano(0) drops the fraction, so the time prints as HH:mm:ss, or as HH:mm when the
        // seconds are zero. The 75 s leave room for the guide steps before the start.
        LocalTime soon = LocalTime.now(ZoneId.of("Europe/Athens")).plusSeconds(75).withNano(0);
        // Appended with APPEND, so the existing schedule stays and this row only adds the
        // programme at soon on channel 102.
        Files.writeString(data.toPath().resolve("programmes.tsv"), "102\t" + soon + "\tСкоро\tНапомняне\tЗапочва след минута.\t\t\n", APPEND);
        Host.startBackend(data);
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_PROG_RED);
        // The guide gets 1500 ms to load after opening and 300 ms after each key, as in the other
        // guide tests.
        host.watch(player, 1500);
        Host.press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        host.watch(player, 300);
        // DOWN keeps the time column of 101's current programme: on 102 that is Скоро or one of the few before it
        for (int step = 0; step < 4 && !TvGuideTest.header(player)[0].equals("Скоро"); step++) {
            Host.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
            host.watch(player, 300);
        }
        assertEquals("Скоро", TvGuideTest.header(player)[0]);
        // OK on a programme that has not yet begun sets its reminder; BACK then closes the guide.
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        host.watch(player, 300);
        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.watch(player, 300);

        // the system fires the alarm when its time comes
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm must be due within the 75 s left to the programme's start.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() < 75000);
        // The clock moves on by exactly the time left to the trigger, then the alarm's
        // PendingIntent is sent as the system would send it.
        host.pass(alarm.getTriggerAtMs() - System.currentTimeMillis());
        alarm.operation.send();
        Host.idle();

        Dialog dialog = Host.dialog();
        String shown = Host.texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Скоро"));
        // the 30 s countdown, in whole seconds left
        assertTrue(shown, shown.matches("(?s).*" + String.format(app.getString(R.string.remaining), "(30|29)") + "\n.*"));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.start_message1), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).endsWith("Скоро"));
        // Once fired, the reminder is removed: the stored value is the empty string, not an absent
        // key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_REMINDERS", null));

        // The log length before OK, so that only requests made after it are searched.
        int logged = Host.backendLog().length();
        ((ListView) dialog.findViewById(R.id.reminder_list)).getChildAt(0).requestFocus();
        Host.press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        host.until(() -> Host.backendLog().substring(logged).contains("/hls/novini/index.m3u8"), 10000);
        // No dialog may remain once tuning has started.
        assertNull(Host.dialog());
    }
}
