/*
 * Takes the device offline, waits for the no-connection dialog, then restores the network. It then
 * waits for the dialog to close and for new playlist requests. header and count are
 * package-visible helpers that other player tests share.
 */
package tv.gallelin.ott.activities.player;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

    @Test
    public void withoutNetworkTheDialogWaitsAndPlaybackResumesWhenItReturns() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        host.until(() -> player.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE, 10000);

        host.setOnline(false);
        Host.reachable(false);
        host.until(() -> header(Host.dialog()).equals(player.getString(R.string.device_not_connect)), 60000);
        Host.reachable(true);
        host.setOnline(true);
        // The baseline is taken before the wait, so only requests made after reconnection can pass
        // the check.
        int requests = count("/hls/standart/index-");
        host.until(() -> Host.dialog() == null && count("/hls/standart/index-") > requests, 30000);
    }

    static String header(Dialog dialog) {
        // An empty string for no dialog lets callers compare with equals without a null check.
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.header)).getText().toString();
    }

    static int count(String text) {
        // Pattern.quote makes the text literal, and limit -1 keeps trailing empty pieces, so
        // pieces minus one is the match count, e.g. "a/x/b/x" on "/x" gives three pieces, so two
        // matches.
        return Host.backendLog().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
