/*
 * Changes channels with DPAD UP/DOWN, CHANNEL_UP/DOWN and horizontal flings on the main layout,
 * and reads the banner's number and name after each change. DOWN from 001 gives 006, so DOWN steps
 * back round the list while UP and CHANNEL_UP step forward.
 */
package tv.gallelin.ott.activities.player;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ZapTest {

    @Test
    public void upAndDownAndAFlingChangeTheChannelRoundTheList() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        TextView number = player.findViewById(R.id.number_channel_on_change);
        TextView name = player.findViewById(R.id.textView_channel_on_change);

        Host.press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("006 Спорт Арена", number.getText() + " " + name.getText());
        Host.press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("001", number.getText().toString());
        Host.press(player, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("002 Новини 24", number.getText() + " " + name.getText());
        // Waiting for the new channel's playlist request means tuning is under way before the test
        // steps back.
        host.until(() -> Host.backendLog().contains("/hls/novini/index.m3u8"), 10000);
        Host.press(player, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("001", number.getText().toString());

        // left to right: the previous channel, right to left: the next, both round the list
        host.pass(1000);
        // A left-to-right fling from x 100 to 600 goes to the previous channel, and from 001 that
        // wraps to 006.
        fling(player.findViewById(R.id.main_relative_layout), 100, 600);
        assertEquals("006", number.getText().toString());
        host.pass(1000);
        fling(player.findViewById(R.id.main_relative_layout), 600, 100);
        assertEquals("001", number.getText().toString());
    }

    /**
     * Sends DOWN, a MOVE at the midpoint and UP over 100 ms at y 300, e.g. 100 to 600 passes 350,
     * so the gesture has a path and a direction; Host.idle() then runs the posted work.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
        Host.idle();
    }
}
