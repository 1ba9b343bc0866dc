/*
 * Checks the PIN dialog that DPAD_LEFT opens on a row of the channel list. CENTER brings up
 * tv_list, and LEFT then works on its first row. Each dialog acts as soon as four digits are in,
 * with no confirm key. BACK after two digits closes it with nothing saved, and the first full PIN
 * locks channel 101. A different PIN leaves the lock in place and shows a toast, and the same PIN
 * again unlocks the channel.
 */
package tv.gallelin.ott.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelLockTest {

    @Test
    public void leftOnAListRowLocksAndUnlocksTheChannelWithTheRightPinOnly() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = player.findViewById(R.id.tv_list);
        // Looked up once, so the later visibility checks pass only if this row view is updated in
        // place.
        View lock = channels.getChildAt(0).findViewById(R.id.lock);

        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.press(Host.dialog(), KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_BACK);
        assertNull(Host.dialog());
        assertFalse(prefs.contains("LOCKED_CHANNEL101"));

        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Въведете пин, за да заключите канала:"));
        // DEL takes back the last digit
        Host.press(Host.dialog(), KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL);
        // With the DEL above, the entry goes 1, 19, 1, 12, 123, 1234, and the fourth digit locks
        // at once.
        Host.press(Host.dialog(), KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);
        // The key is LOCKED_CHANNEL plus the channel id, and the stored long is the id itself.
        assertEquals(101L, prefs.getLong("LOCKED_CHANNEL101", 0));
        assertEquals(View.VISIBLE, lock.getVisibility());

        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Въведете пин, за да отключите канала:"));
        Host.press(Host.dialog(), KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1);
        assertEquals("Грешен пин!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.contains("LOCKED_CHANNEL101"));
        assertEquals(View.VISIBLE, lock.getVisibility());

        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.press(Host.dialog(), KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);
        assertFalse(prefs.contains("LOCKED_CHANNEL101"));
        assertEquals(View.GONE, lock.getVisibility());
    }
}
