package tv.gallelin.ott.activities.player;

import static org.junit.Assert.assertEquals;
import static tv.gallelin.ott.activities.player.NoNetworkTest.count;
import static tv.gallelin.ott.activities.player.NoNetworkTest.header;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class RefusedLinkTest {

    @Test
    public void aLinkRefusedOnANewPathShowsTheCodedDialogAndIsRetriedWithANewSignature() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        host.until(() -> player.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE, 10000);

        // the stand-in starts again with a new key: links signed with the old one are refused
        Host.stopBackend();
        Host.startBackend();
        Host.press(player, KeyEvent.KEYCODE_CHANNEL_UP);
        host.until(() -> header(Host.dialog()).equals(player.getString(R.string.channel_coded)), 15000);
        // the player's error is retried 9 s later with a freshly signed link; that retry is looped
        // (isLoop after a 403), and its refusal is no player error: the dialog stays
        host.pass(25000);
        assertEquals(2, count("/hls/novini/index.m3u8 - -> 403"));
        assertEquals(player.getString(R.string.channel_coded), header(Host.dialog()));
    }
}
