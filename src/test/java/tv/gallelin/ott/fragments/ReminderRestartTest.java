/*
 * Checks what the app does at start with reminders stored by an earlier run. PREF_REMINDERS holds
 * entries of the form channel_startMillis, each ended by a semicolon. The two entries at 06:00
 * tomorrow must stay, in their order, and each must get an alarm at that time carrying its channel
 * id and start. The entry from yesterday must be dropped and get no alarm.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.gallelin.ott.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class ReminderRestartTest {

    @Test
    public void onStartTheFutureReminderGetsItsAlarmAgainAndThePastOneIsDropped() throws Exception {
        // as a previous run left them: reminders on Стандарт ТВ's "Добро утро" (06:00) tomorrow and yesterday,
        // and on Новини 24's "Сутрешен блок", which starts at the same time tomorrow
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Athens"));
        // Start times are epoch milliseconds of 06:00 Europe/Athens time, built from whole seconds
        // times 1000; for example, 06:00 on a day at UTC+2 is 04:00 UTC.
        long tomorrow = today.plusDays(1).atTime(6, 0).atZone(ZoneId.of("Europe/Athens")).toEpochSecond() * 1000;
        long yesterday = today.minusDays(1).atTime(6, 0).atZone(ZoneId.of("Europe/Athens")).toEpochSecond() * 1000;
        Host host = new Host();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the entries are stored before toPlayer starts the app.
        prefs.edit().putString("PREF_REMINDERS", "101_" + tomorrow + ";102_" + tomorrow + ";101_" + yesterday + ";").commit();

        host.toPlayer();

        // Only the past entry is gone, and the two future ones keep their order.
        assertEquals("101_" + tomorrow + ";102_" + tomorrow + ";", prefs.getString("PREF_REMINDERS", null));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Two alarms, not three: the past reminder gets none.
        assertEquals(2, alarms.size());
        // The channel ids are collected in a set because the order of the scheduled alarms is not
        // asserted.
        Set<Long> channels = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals(tomorrow, alarm.getTriggerAtMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // The intent extras carry the same start as the trigger time.
            assertEquals(tomorrow, fired.getLongExtra("start", 0));
            channels.add(fired.getLongExtra("channel_id", 0));
        }
        assertEquals(Set.of(101L, 102L), channels);
    }
}
