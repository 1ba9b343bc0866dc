/*
 * Types numbers on the remote and checks what happens after the entry pause. "03" tunes the third
 * channel after about three seconds. Two four-digit service codes show toasts with the version
 * code and the MAC text. A number past the list shows an error toast and keeps the channel.
 */
package tv.gallelin.ott.activities.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class NumberEntryTest {

    @Test
    public void typedDigitsTuneThatChannelAfterThreeSecondsOrShowTheServiceCodes() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        TextView typed = player.findViewById(R.id.channel_index);
        TextView name = player.findViewById(R.id.textView_channel_on_change);

        Host.press(player, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3);
        assertEquals("03", typed.getText().toString());
        // At 2 s the entry is still pending, so the old name stays; by 3.5 s the new channel has
        // been tuned.
        host.pass(2000);
        assertEquals("Стандарт ТВ", name.getText().toString());
        host.pass(1500);
        assertEquals("Кино Плюс", name.getText().toString());

        // Each code is followed by a 3.5 s wait, so the entry is complete before its toast is
        // read.
        Host.press(player, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        host.pass(3500);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Version Code: "));
        Host.press(player, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9);
        host.pass(3500);
        assertEquals(player.getString(R.string.mac_address) + " 100200", ShadowToast.getTextOfLatestToast());
        Host.press(player, KeyEvent.KEYCODE_7);
        host.pass(3500);
        // Channel 7 is past the six-row list, so the entry is refused and the channel from before
        // stays tuned.
        assertEquals("Грешен индекс!", ShadowToast.getTextOfLatestToast());
        assertEquals("Кино Плюс", name.getText().toString());
    }
}
