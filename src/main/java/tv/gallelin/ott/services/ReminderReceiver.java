/*
 * Receives reminder alarms and shows due reminders in a dialog on the running player activity,
 * plus a system notification. onReceive copies the alarm extras into fields. If the player
 * activity exists and no reminder dialog is showing, it creates a new dialog in the static slot on
 * MainExoPlayerActivity and calls showDialog. showDialog sweeps every stored entry that the EPG
 * can resolve. It keeps those more than one second ahead and removes the rest from both stores. It
 * lists only the ones that started within the last minute. The dialog and notification appear only
 * if that list is non-empty, and a 30-second countdown then dismisses the dialog.
 */
package tv.gallelin.ott.services;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.adapters.ReminderAdapter;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

public class ReminderReceiver extends BroadcastReceiver {
    private Context context;
    private int reminderId;
    private long channelId;
    private long start;
    private SimpleDateFormat dateFormatter;
    private SharedPreferences prefs;
    private AlarmManager alarmManager;
    private NotificationManager notifManager;
    private String eventFullTitle;
    private String channelName;
    private String movieLink;

    public ReminderReceiver() {
        dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        // A missing id extra reads as 0; a negative id skips the dialog.
        reminderId = intent.getIntExtra("id", 0);
        channelId = intent.getLongExtra("channel_id", 0);
        start = intent.getLongExtra("start", 0);
        eventFullTitle = intent.getStringExtra("title");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only one reminder dialog exists at a time. An alarm that arrives while one is showing is
        // ignored here, and its entry stays stored until a later sweep.
        if (reminderId >= 0 && MainExoPlayerActivity.activity != null && (MainExoPlayerActivity.reminder_dialog == null || !MainExoPlayerActivity.reminder_dialog.isShowing())) {
            MainExoPlayerActivity.reminder_dialog = new Dialog(MainExoPlayerActivity.activity);
            showDialog();
        }
    }

    private void showDialog() {
        if (MainExoPlayerActivity.activity == null || MainActivity.reminders == null || MainActivity.reminders.isEmpty() || MainActivity.reminders.length() <= 0) {
            return;
        }
        List<String> listReminders = new ArrayList<String>(Arrays.asList(MainActivity.reminders.split(";")));
        long  time_now = System.currentTimeMillis();
        MainExoPlayerActivity.reminder_dialog.setContentView(R.layout.dialog_message);
        MainExoPlayerActivity.reminder_dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        MainExoPlayerActivity.reminder_dialog.getWindow().setGravity(Gravity.CENTER);
        MainExoPlayerActivity.reminder_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The shared dialog_message layout is reused: its main message is hidden and message1
        // carries the countdown.
        TextView message = MainExoPlayerActivity.reminder_dialog.findViewById(R.id.message);
        message.setVisibility(View.GONE);
        final TextView message1 = MainExoPlayerActivity.reminder_dialog.findViewById(R.id.message1);
        message1.setText("");
        // Runs 30000 ms, ticking every 1000 ms; the text shows whole seconds left, e.g. 29500 ms
        // shows "29". onFinish dismisses the dialog whether or not the user acted.
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                message1.setText(String.format(context.getResources().getString(R.string.remaining), String.valueOf(millisUntilFinished / 1000)));
            }

            public void onFinish() {
                MainExoPlayerActivity.reminder_dialog.dismiss();
            }
        }.start();
        final ListView reminder_list = MainExoPlayerActivity.reminder_dialog.findViewById(R.id.reminder_list);
        ArrayList<tv.gallelin.ott.models.Reminder> reminder_item  = new ArrayList<>();
        for (String itReminder : listReminders) {
            String[] item = itReminder.split("_");
            long channel_id = Long.valueOf(item[0]);
            long event_start = Long.valueOf(item[1]);
            int reminder_id  = listReminders.indexOf(itReminder);
            // MainActivity.epg must be loaded here, since it is dereferenced without a check.
            EPGChannel channel = MainActivity.epg.getChannel(channel_id);
            EPGEvent event = MainActivity.epg.getEvent(channel_id, event_start);
            if (channel != null && event != null) {
                // Entries more than one second in the future are left for their own alarms.
                if (event_start > time_now + 1000) {
                    continue;
                } else {
                    String reminders = MainActivity.reminders;
                    // Each due or past entry of this loop is removed, the received alarm's among
                    // them.
                    reminders = reminders.replace(itReminder.concat(";"), "");
                    prefs.edit().putString("PREF_REMINDERS", reminders).apply();
                    MainActivity.reminders = reminders;
                    // The listing window runs from 60 seconds before now to one second after. With
                    // now = 100000, a start of 50000 is removed and listed, while a start of 39000
                    // is only removed.
                    if (event_start <= time_now + 1000 && event_start >= time_now - 60000) {
                        reminder_item.add(new tv.gallelin.ott.models.Reminder(reminder_id, event_start, channel, event));
                    }
                }
            }
        }
        if(reminder_item.size() > 0) {
            reminder_list.setAdapter(new ReminderAdapter(MainExoPlayerActivity.activity, MainExoPlayerActivity.activity, R.layout.reminder_list_item, reminder_item));
            // The first due reminder is selected, and items can take focus so the list can be
            // driven by a remote or D-pad.
            reminder_list.setSelection(0);
            reminder_list.setItemsCanFocus(true);
            reminder_list.setFastScrollEnabled(true);
            reminder_list.setFastScrollAlwaysVisible(true);
            MainExoPlayerActivity.reminder_dialog.show();
            reminder_list.setClickable(true);

            Notification notification;
            NotificationChannel notificationChannel;
            // Tapping the notification brings an existing player activity to the front and clears
            // activities above it; MainActivity.activity must be non-null.
            Intent intent = new Intent(MainActivity.activity, MainExoPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request code is the alarm's start time cast to int. FLAG_UPDATE_CURRENT
                // replaces any PendingIntent already held under that code.
                pendingIntent = PendingIntent.getActivity(MainActivity.activity ,(int) start, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(MainActivity.activity ,(int) start, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notifManager = (NotificationManager) MainActivity.activity.getSystemService((Context.NOTIFICATION_SERVICE));
            String notificationChannelId = "channel-01";
            // Notification channels exist from Android O. Creating a channel whose id already
            // exists does not make a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Channel Name";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel(notificationChannelId, channelName, importance);
                notifManager.createNotificationChannel(notificationChannel);
            }

            notification = new NotificationCompat.Builder(context, notificationChannelId)
                    .setSmallIcon(R.mipmap.gallelin)
                    .setContentTitle(context.getResources().getString(R.string.start_message1))
                    .setAutoCancel(false)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(eventFullTitle)
                    .setContentIntent(pendingIntent)
                    .build();

            // The current time cast to int serves as the notification id, so each reminder posts a
            // separate notification instead of replacing the last one.
            notifManager.notify((int) System.currentTimeMillis(), notification);
        }
    }
}
