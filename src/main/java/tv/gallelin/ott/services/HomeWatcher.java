/*
 * Runs as a sticky, unbound service that listens for system events while it lives. onCreate reads
 * the auto-start preference and registers InnerReceiver with the filter built in the constructor;
 * onDestroy unregisters it. The receiver turns each event into one of two outcomes. It either
 * sends a finish broadcast aimed at whichever app activity is on top, or it launches MainActivity
 * in a new task when auto-start is enabled. The isAutoStartEnabled flag is shared between the
 * service and the receiver, and the custom auto_startneosat broadcast can change it at runtime.
 */
package tv.gallelin.ott.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;

public class HomeWatcher extends Service {
    private static String HDMIINTENT = "android.intent.action.HDMI_PLUGGED";
    private IntentFilter mFilter;
    private InnerReceiver mReceiver;
    private boolean isAutoStartEnabled;

    public HomeWatcher() {
        // The filter is built once per instance so startWatch always registers the same set of
        // actions.
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        mFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        mFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mFilter.addAction(Intent.ACTION_USER_PRESENT);
        mFilter.addAction(Intent.ACTION_SHUTDOWN);

        mFilter.addAction(HDMIINTENT);
        // A custom action that carries a new isAutoStartEnabled value in its extras.
        mFilter.addAction("auto_startneosat");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not used.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false. After this, only the auto_startneosat broadcast changes the flag.
        isAutoStartEnabled = prefs.getBoolean("isAutoStartEnabled", false);

        mReceiver = new InnerReceiver();
        startWatch();
    }

    @Override
    public void onDestroy() {
        stopWatch();
        super.onDestroy();
    }

    public void startWatch() {
        // Registering or unregistering can throw IllegalArgumentException, for example when
        // unregistering a receiver that is not registered; these are swallowed so start and stop
        // can be called in any order.
        try {
            if (mReceiver != null) {
                registerReceiver(mReceiver, mFilter);
            }
        } catch (IllegalArgumentException iae) {
            //do nothing...
        }
    }

    public void stopWatch() {
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException iae) {
            //do nothing...
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean exit_flag = false;

            if (action.equals("auto_startneosat")) {
                Bundle extras = intent.getExtras();
                isAutoStartEnabled = extras.getBoolean("isAutoStartEnabled");
            }

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                if(reason != null) {
                    // The home key and recent apps both exit with isHome true, the global actions
                    // menu exits with false, and any other reason is ignored.
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        exit(true);
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        exit(true);
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS)) {
                        exit(false);
                    }
                }
            }

            boolean externalConnection = false;

            // HDMI events count only when the device-type property exists (is not -1). A true
            // "state" extra auto-starts the app; false or a missing extra marks an exit.
            if (action.equals(HDMIINTENT) && (HdmiConnectedProperties.getHdmiDeviceType() >= 0)) {
                externalConnection = intent.getBooleanExtra("state", false);
                if (externalConnection) {
                    auto_start();
                } else {
                    exit_flag = true;
                }
            }

            // Screen off or power loss marks an exit. Screen on or power connected auto-starts,
            // because externalConnection is only set in the HDMI branch and so is still false for
            // these actions.
            if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                exit_flag = true;
            } else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_POWER_CONNECTED)) {
                if (!externalConnection) {
                    auto_start();
                }

            } else if(action.equals(Intent.ACTION_USER_PRESENT)) {
                exit_flag = false;
            }

            if (exit_flag) {
                exit(false);
            }
        }

        /**
         * Finds the top activity of the most recent task. If it is the player activity, it sends
         * main_exo_finishneosat; if it is MainActivity, it sends main_finishneosat; for any other
         * top activity it sends nothing. When no task information is available, it falls back to
         * main_finishneosat. Every broadcast carries isHome.
         */
        private void exit(boolean isHome) {
            ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
            boolean toFinish = true;
            if(am != null && am.getRunningTasks(1).size() > 0) {
                toFinish = false;
                ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
                if (topActivity != null  && topActivity.getClassName().equals(MainExoPlayerActivity.class.getName())) {
                    Intent intent = new Intent("main_exo_finishneosat");
                    intent.putExtra("isHome", isHome);
                    sendBroadcast(intent);
                } else if(topActivity != null && topActivity.getClassName().equals(MainActivity.class.getName())) {
                    Intent intent = new Intent("main_finishneosat");
                    intent.putExtra("isHome", isHome);
                    sendBroadcast(intent);
                }
            }

            if(toFinish) {
                Intent intent = new Intent("main_finishneosat");
                intent.putExtra("isHome", isHome);
                sendBroadcast(intent);
            }
        }

        private void auto_start() {
            if(isAutoStartEnabled) {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from a service context
                // rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
