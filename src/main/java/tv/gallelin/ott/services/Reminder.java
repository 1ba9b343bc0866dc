/*
 * Stores EPG programme reminders as one string of "channelId_startMillis;" entries, kept both in
 * MainActivity.reminders and in preferences under PREF_REMINDERS. setReminders toggles one entry.
 * Adding it schedules an RTC alarm that fires ReminderReceiver at the event start; removing it
 * cancels that alarm. Either way it can optionally redraw the EPG and show or hide a clock view.
 * setAllReminders re-arms alarms for future entries it can still find in the EPG and drops past
 * ones. Every PendingIntent goes through createPendingIntentGetBroadCast.
 */
package tv.gallelin.ott.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

public class Reminder {
    private Activity context;
    private SharedPreferences prefs;

    public Reminder(Activity context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setReminders(EPGChannel epg_channel, EPGEvent epg_event, TextView iv_clock, boolean is_redraw) {
        if (epg_channel == null || epg_event == null) {
            return;
        }

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String reminders = MainActivity.reminders;
        // For example, channel 7 with start 5000 gives the key "7_5000", stored as "7_5000;".
        String reminders_id = (String.valueOf(epg_channel.getId()).trim()).concat("_").concat(String.valueOf(epg_event.getStart()));
        // MainActivity.reminders must be non-null here, and the match includes the trailing ";"
        // separator.
        if (!reminders.contains(reminders_id.concat(";"))) {
            reminders = reminders + reminders_id.concat(";");
            prefs.edit().putString("PREF_REMINDERS", reminders).apply();
            MainActivity.reminders = reminders;
            List<String> listReminders = new ArrayList<String>(Arrays.asList(reminders.split(";")));
            // The position of the key in the split list, e.g. "3_100;7_5000;" gives index 1 for
            // "7_5000"; ReminderReceiver reads it as the "id" extra.
            int reminder_id  = listReminders.indexOf(reminders_id);
            Intent intent = new Intent(context, ReminderReceiver.class).setAction(reminders_id).putExtra("id", reminder_id).putExtra("title", String.valueOf(epg_event.getFullTitle())).putExtra("channel_id", epg_channel.getId()).putExtra("start", epg_event.getStart());

            // The request code is the start time cast to int; the action is the entry's key, so
            // reminders on different channels at the same start keep their own PendingIntents.
            // FLAG_UPDATE_CURRENT, as in setAllReminders, keeps one PendingIntent per entry, which a
            // restart updates and a removal cancels.
            PendingIntent pi = createPendingIntentGetBroadCast(context, epg_event != null ? (int) epg_event.getStart():0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device; the alarm fires at the
            // event's start time.
            am.set(AlarmManager.RTC, epg_event.getStart(), pi);
            if (is_redraw) {
                MainActivity.epg.redraw();
            }
            if (iv_clock != null) {
                iv_clock.setVisibility(View.VISIBLE);
            }
        } else if ((reminders != null) && reminders.contains(reminders_id.concat(";"))) {
            List<String> listReminders = new ArrayList<String>(Arrays.asList(MainActivity.reminders.split(";")));
            int reminder_id  = listReminders.indexOf(reminders_id);
            // Removing an entry drops it from the string and cancels the alarm set for it.
            reminders = reminders.replace(reminders_id.concat(";"), "");
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The cancel lookup matches on request code, action and component, not extras, so this
            // bare intent finds the PendingIntent created when the entry was added.
            am.cancel(createPendingIntentGetBroadCast(context, (int) epg_event.getStart(), new Intent(context, ReminderReceiver.class).setAction(reminders_id), 0));
            prefs.edit().putString("PREF_REMINDERS", reminders).apply();
            MainActivity.reminders = reminders;
            if (is_redraw) {
                MainActivity.epg.redraw();
            }
            if (iv_clock != null) {
                iv_clock.setVisibility(View.GONE);
            }
        }
    }

    public void setAllReminders() {
        // With no stored reminders there is nothing to re-arm.
        if (MainActivity.reminders == null || MainActivity.reminders.isEmpty() || MainActivity.reminders.length() <= 0) {
            return;
        }
        List<String> listReminders = new ArrayList<String>(Arrays.asList(MainActivity.reminders.split(";")));
        for (String itReminder : listReminders) {
            // Each entry must be "channel_start" with numeric parts, or Long.valueOf throws.
            String[] item = itReminder.split("_");
            long start = Long.valueOf(item[1]);
            int reminder_id  = listReminders.indexOf(itReminder);
            // Without a loaded EPG, no entry is touched, past ones included.
            if (MainActivity.epg != null) {
                EPGChannel channel = MainActivity.epg.getChannel(Long.valueOf(item[0]));
                EPGEvent event = MainActivity.epg.getEvent(Long.valueOf(item[0]), start);

                if (channel != null && event != null) {
                    // Future entries get a fresh alarm. Past entries are removed from both stores.
                    // Entries whose channel or event the EPG cannot find are left as they are.
                    if (start > System.currentTimeMillis()) {
                        Intent intent = new Intent(context, ReminderReceiver.class).setAction(itReminder).putExtra("id", reminder_id).putExtra("title", String.valueOf(event.getFullTitle())).putExtra("channel_id", channel.getId()).putExtra("start", event.getStart());
                        PendingIntent pi = createPendingIntentGetBroadCast(context, (int) event.getStart(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        am.set(AlarmManager.RTC, event.getStart(), pi);
                    } else {
                        // The current string is re-read on each pass, so removals add up while the
                        // loop walks the original split list.
                        String reminders = MainActivity.reminders;
                        reminders = reminders.replace(itReminder.concat(";"), "");
                        prefs.edit().putString("PREF_REMINDERS", reminders).apply();
                        MainActivity.reminders = reminders;
                    }
                }

            }
        }
    }


    public static PendingIntent createPendingIntentGetBroadCast(Context context, int requestCode, Intent intent, int flags) {
        // From Android M the flags get FLAG_IMMUTABLE, so every broadcast PendingIntent made here
        // is immutable on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
