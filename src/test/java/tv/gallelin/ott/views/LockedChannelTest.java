/*
 * Checks how a locked channel is tuned and how the unlock-all offer lifts every lock for a chosen
 * time. Digit 4 stops at a PIN dialog naming Нощно Кино, and 1234 switches to that channel, whose
 * HLS directory then shows up in the backend log. Once the offer is taken, 5 then 4 reaches Нощно
 * Кино with no dialog. After the main looper is moved on five minutes, the same keys bring the
 * dialog back.
 */
package tv.gallelin.ott.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class LockedChannelTest {

    @Test
    public void aLockedChannelPlaysAfterThePinAndAllPlayWithoutItForTheChosenTime() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();

        // 104 'Нощно Кино' has pin 1 from the server
        tune(host, player, KeyEvent.KEYCODE_4);
        String pinDialog = Host.texts(Host.dialog().getWindow().getDecorView());
        assertTrue(pinDialog, pinDialog.contains("Каналът е заключен. Въведете пин:\nНощно Кино"));
        // While the dialog waits, the banner still shows the channel that was on before.
        assertEquals("Стандарт ТВ", channel(player));
        Host.press(Host.dialog(), KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);
        assertEquals("Нощно Кино", channel(player));
        host.pass(2000);
        assertTrue(Host.backendLog().contains("/hls/noshten/"));

        // the unlock-all offer: RIGHT for yes opens the times, 5 minutes chosen
        Spinner times = Host.dialog().findViewById(R.id.dropdown_unlock_term);
        assertEquals("Изберете за колко време", times.getAdapter().getItem(0));
        assertEquals("За 60 минути", times.getAdapter().getItem(4));
        Host.press(Host.dialog(), KeyEvent.KEYCODE_DPAD_RIGHT);
        // Item 0 is the prompt, so index 1 is the first real term.
        times.setSelection(1);
        Host.idle();
        assertNull(Host.dialog());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(player).contains("UNLOCKED_ALL_CHANNEL"));

        tune(host, player, KeyEvent.KEYCODE_5);
        tune(host, player, KeyEvent.KEYCODE_4);
        assertNull(Host.dialog());
        assertEquals("Нощно Кино", channel(player));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        tune(host, player, KeyEvent.KEYCODE_5);
        tune(host, player, KeyEvent.KEYCODE_4);
        // Digit 5 still tunes on its own; only the locked channel stops at the dialog, so the
        // banner keeps the name set by 5.
        assertEquals("Семеен Канал", channel(player));
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Нощно Кино"));
    }

    /**
     * Presses one digit, then lets 3500 ms pass before the caller reads the result.
     */
    private static void tune(Host host, MainExoPlayerActivity player, int digit) {
        Host.press(player, digit);
        host.pass(3500);
    }

    private static String channel(MainExoPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.textView_channel_on_change)).getText().toString();
    }
}
