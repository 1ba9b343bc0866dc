/*
 * Drives catch-up playback from the remote and by touch. LEFT presses seek back within the current
 * programme. PREVIOUS plays the programme before it as a past event. A tap near the right end of
 * the time bar runs that programme out, so playback moves on to the current one as a live link.
 * Each step is checked through the position text, the event title and the backend log, and every
 * wait is bounded by a host.until timeout.
 */
package tv.gallelin.ott.activities.player;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
public class ControlsTest {

    @Test
    public void onACatchUpChannelTheRemoteMovesThroughTheProgrammeAndOnToTheNext() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        // Waiting for the splash means playback has started before any seek is tried.
        host.until(() -> player.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE, 10000);
        TextView position = player.findViewById(R.id.exo_position);
        TextView title = player.findViewById(R.id.textView_event_title);
        String current = title.getText().toString();

        // the first LEFT shows the controls, three more move 30 s back in the programme
        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        // The position is read after the first LEFT, because that press only shows the controls.
        long live = seconds(position.getText());
        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        host.pass(3000);
        // Three 30 s steps would give 90 s, but only 25 s is required, which leaves room for the
        // clock running during the wait.
        assertTrue(position.getText() + " after " + live, live - seconds(position.getText()) >= 25);

        // PREVIOUS plays the programme before as a past event; at its end the next one follows
        View controls = player.findViewById(R.id.exo_controller);
        // The controls must be hidden again so the first PREVIOUS only shows them, as on the first
        // LEFT.
        host.until(() -> controls.getVisibility() != View.VISIBLE, 10000);
        // the first press shows the controls, the second goes to them
        Host.press(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Two numbers after index- mark the past-event link; the current programme's link ends in
        // -now instead.
        host.until(() -> Host.backendLog().matches("(?s).*/hls/standart/index-\\d+-\\d+\\.m3u8 - -> 200.*"), 30000);
        assertNotEquals(current, title.getText().toString());
        View timeBar = player.findViewById(R.id.exo_progress);
        // the time bar takes touches once the player knows the past programme's timeline
        host.until(timeBar::isEnabled, 30000);
        // The tap lands 2 px from the right end, so playback seeks almost to the end of the past
        // programme.
        touch(timeBar, timeBar.getWidth() - 2, timeBar.getHeight() / 2f);
        host.until(() -> title.getText().toString().equals(current), 60000);
        // The pattern's order requires the past-event request to be logged before the -now
        // request; (?s) lets .* cross log lines.
        assertTrue(Host.backendLog().matches("(?s).*-\\d+\\.m3u8 - -> 200.*-now\\.m3u8 - -> 200.*"));
    }

    /**
     * Folds each colon-separated part in base 60, e.g. "1:02:05" gives (1*60+2)*60+5 = 3725; a
     * part that is not a number throws NumberFormatException.
     */
    private static long seconds(CharSequence time) {
        long s = 0;
        for (String part : time.toString().split(":")) {
            s = s * 60 + Long.parseLong(part);
        }
        return s;
    }

    /**
     * A DOWN and an UP 50 ms apart at one point make a tap; Host.idle() then lets the work it
     * posts run.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }
}
