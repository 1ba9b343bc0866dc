/*
 * Drives the TV guide with the remote on a 1080p TV layout. header reads the title, description
 * and time of the programme under the cursor, and the other guide tests reuse it. The test checks
 * eight day tabs with today at position 6, and moves between programmes and channels. It steps
 * days with rewind and fast forward, and checks that a long RIGHT offers the day change once
 * however many repeats arrive. Keys the guide does not use must go on to the system, and the
 * menu's Program button must open the guide again.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class TvGuideTest {

    /**
     * Package-private so the reminder and tune tests read the same three fields; index 2 has the
     * form HH:mm - HH:mm.
     */
    static String[] header(MainExoPlayerActivity player) {
        return new String[]{((TextView) player.findViewById(R.id.title)).getText().toString(),
                ((TextView) player.findViewById(R.id.description)).getText().toString(),
                ((TextView) player.findViewById(R.id.time_event)).getText().toString()};
    }

    @Test
    public void theGuideKeyOpensEightDaysThatTheRemoteMovesThrough() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_PROG_RED);
        host.watch(player, 1500);
        TabLayout tabs = player.findViewById(R.id.tab_layout);
        // Six past days, today and one day ahead make the eight tabs.
        assertEquals(8, tabs.getTabCount());
        assertEquals("Днес", tabs.getTabAt(6).getText());
        assertEquals(6, tabs.getSelectedTabPosition());
        String[] now = header(player);
        assertTrue(String.join(" | ", now), !now[0].isEmpty() && !now[1].isEmpty() && now[2].matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        Host.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        host.watch(player, 300);
        String[] next = header(player);
        // the next programme starts where the current one ends
        assertEquals(now[2].substring(8), next[2].substring(0, 5));
        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        host.watch(player, 300);
        // LEFT returns to exactly the programme shown at first.
        assertEquals(String.join(" | ", now), String.join(" | ", header(player)));

        Host.press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        host.watch(player, 300);
        // the next channel's programme (the title alone may be the same, both channels' news at 09:00)
        assertNotEquals(String.join(" | ", now), String.join(" | ", header(player)));
        Host.press(player, KeyEvent.KEYCODE_DPAD_UP);
        host.watch(player, 300);
        // Only the title is compared after UP, which is enough to show the cursor is back on the
        // first channel.
        assertEquals(now[0], header(player)[0]);

        Host.press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        host.watch(player, 1500);
        // REWIND moves one day back, from tab 6 to tab 5, and FAST_FORWARD brings today back.
        assertEquals(5, tabs.getSelectedTabPosition());
        Host.press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        host.watch(player, 1500);
        assertEquals(6, tabs.getSelectedTabPosition());

        // a long RIGHT offers the change of day
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.watch(player, 800);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.dialog().findViewById(R.id.prev_day_action).performClick();
        host.watch(player, 1500);
        assertEquals(5, tabs.getSelectedTabPosition());
        // held on, the key repeats its key-down: the change is offered once
        int dialogs = ShadowDialog.getShownDialogs().size();
        // changeTimeRepeat copies the same down event with repeat counts 0 to 3, as a held key
        // sends them.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int repeat = 0; repeat < 4; repeat++) {
            player.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime(), repeat));
        }
        host.watch(player, 800);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Exactly one more dialog across all four repeats.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        Host.dialog().dismiss();

        // keys the guide has no use for, such as the volume, go on to the system
        assertFalse(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));

        // a day's tab counts from today, whichever day the grid shows: the day before tab 3's is tab 2's
        tabs.getTabAt(4).view.performClick();
        host.watch(player, 1500);
        tabs.getTabAt(3).view.performClick();
        host.watch(player, 1500);
        Host.press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        host.watch(player, 1500);
        assertEquals(2, tabs.getSelectedTabPosition());

        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.watch(player, 300);
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());

        // the menu's Program opens it too
        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.watch(player, 300);
        // The menu is reached through the first fragment that BACK has just opened.
        player.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.button_program).performClick();
        host.watch(player, 300);
        assertTrue(player.getSupportFragmentManager().getFragments().get(0) instanceof TvProgramFragment);
    }
}
