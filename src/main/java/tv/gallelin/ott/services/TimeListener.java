/*
 * A broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package tv.gallelin.ott.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
