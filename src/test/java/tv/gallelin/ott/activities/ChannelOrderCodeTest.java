/*
 * Drags the second channel row above the first on the player's list, so the stored order becomes
 * 102;101;103;104;105;106. It then types 56893 on the player and expects the process to end. The
 * shared check in ChannelOrderTest confirms that the stored order is gone and that the app starts
 * over in the server's order.
 */
package tv.gallelin.ott.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;

/** The number code 56893 on the player, in a process of its own (the app starts over after it). */
@RunWith(RobolectricTestRunner.class)
public class ChannelOrderCodeTest {

    private final Host host = new Host();

    @Test
    public void theNumberCode56893ForgetsTheOrder() throws Exception {
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView list = player.findViewById(R.id.tv_list);
        // A DOWN on the second row, a MOVE onto the first and an UP there swap the top two
        // channels.
        ChannelOrderTest.touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(1));
        ChannelOrderTest.touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0));
        ChannelOrderTest.touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
        assertEquals("102;101;103;104;105;106", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PREF_CHANNELS_LIST", ""));
        Host.press(player, KeyEvent.KEYCODE_BACK);

        Host.press(player, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_3);
        // exits is true only if the process ends while the call runs; 4000 ms gives the typed code
        // time to take effect.
        assertTrue(Host.exits(() -> host.pass(4000)));
        ChannelOrderTest.assertStartsOverInTheServersOrder(host);
    }
}
