/*
 * Decides how ExoPlayer retries failed loads, with the player activity acting as the
 * network-status check and dialog host. An HTTP data source error whose message ends in "Unable to
 * connect", while the activity reports no connection, opens the network dialog and asks for a
 * retry after 5 seconds. Any other HTTP error, and every non-HTTP error, returns C.TIME_UNSET.
 * Non-HTTP errors also hide the dialog.
 */
package tv.gallelin.ott.services;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import tv.gallelin.ott.activities.MainExoPlayerActivity;

public final class CustomPolicy extends DefaultLoadErrorHandlingPolicy {
    MainExoPlayerActivity mainActivity;

    public CustomPolicy(MainExoPlayerActivity activity) {
        // The superclass constructor argument is the minimum loadable retry count.
        super(1);
        mainActivity = activity;
    }

    @Override
    public long getRetryDelayMsFor(@Nullable LoadErrorHandlingPolicy.LoadErrorInfo info) {
        if (info != null && info.exception instanceof HttpDataSource.HttpDataSourceException) {
            boolean openNetworkConnectionDialog = false;
            if(mainActivity != null &&
                    info.exception.getMessage().endsWith("Unable to connect") &&
                    !mainActivity.isConnected()) {
                mainActivity.openNetworkConnectionDialog();
                openNetworkConnectionDialog = true;
            }
            // 5 * 1000 gives a 5000 ms delay; C.TIME_UNSET tells ExoPlayer not to retry this
            // error.
            return openNetworkConnectionDialog ? 5 * 1000: C.TIME_UNSET;
        } else {
            if(info != null && mainActivity != null) {
                mainActivity.hideNetworkConnectionDialog();
            }
            return C.TIME_UNSET;
        }
    }
}
