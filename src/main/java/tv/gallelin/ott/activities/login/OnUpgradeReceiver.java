/*
 * Receiver that opens MainActivity when the default preference "isAutoStartEnabled" is true. A
 * missing value counts as false, so nothing starts.
 */
package tv.gallelin.ott.activities.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Starts the app when auto start is enabled.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPreferences != null){
            if (sharedPreferences.getBoolean("isAutoStartEnabled", false)) {
                final Intent launch = new Intent(context, MainActivity.class);
                // A receiver's context has no activity task, so the launch needs
                // FLAG_ACTIVITY_NEW_TASK.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
