/*
 * Checks that OK on the player opens the channel list on the row of the playing channel with its
 * current programme, that UP on the first row wraps to the last, and that OK on a row tunes that
 * channel. The programme title is read from the banner before the list opens, so the row can be
 * checked against it.
 */
package tv.gallelin.ott.activities.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    @Test
    public void okOpensTheListOnThePlayingRowAndOkOnARowTunesIt() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        View overlay = player.findViewById(R.id.relative_layout);
        ListView rows = player.findViewById(R.id.tv_list);
        // the banner shows the channel's current programme: 001, the channel, the programme, its time
        String programme = Host.texts(player.findViewById(R.id.linearLayout_channel_on_change)).split("\n")[2];

        // The row at position 0 is channel 001, the one tuned when the player starts.
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, rows.getSelectedItemPosition());
        // Host.texts puts a newline between views, so the row text begins with the number and then
        // the programme.
        assertTrue(Host.texts(overlay).startsWith("001\n" + programme + "\n"));
        // UP on the first row wraps to the last
        Host.press(player, KeyEvent.KEYCODE_DPAD_UP);
        // Position 5 is the sixth row, so the list wraps round six channels.
        assertEquals(5, rows.getSelectedItemPosition());
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Спорт Арена", ((TextView) player.findViewById(R.id.textView_channel_on_change)).getText().toString());
    }
}
