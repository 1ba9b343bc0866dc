/*
 * From the TV guide, REWIND moves to the day before and OK plays the selected programme as
 * catch-up. The second number of the playlist link is checked against the programme's length, and
 * the guide must be gone. BACK twice then brings the leave dialog: cancel keeps the programme
 * playing, while OK returns to the live -now link with the guide shown.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class CatchUpTest {

    /**
     * Minutes since midnight from "hh:mm", e.g. "21:30" gives 21*60+30 = 1290; the colon at index
     * 2 is skipped.
     */
    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    @Test
    public void okOnYesterdaysProgrammePlaysItAsCatchUpAndBackLeavesItForTheGuide() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_PROG_RED);
        host.watch(player, 1500);
        Host.press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        host.watch(player, 1500);
        // Index 2 of the header is the time range "hh:mm - hh:mm", so the start is at 0..5 and the
        // end begins at index 8.
        String time = TvGuideTest.header(player)[2];
        int logged = Host.backendLog().length();
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        host.until(() -> Host.backendLog().indexOf(".m3u8", logged) > 0, 10000);
        // the catch-up link: 30 s before the start, the programme's length less 6 s
        Matcher link = Pattern.compile("/hls/standart/index-(\\d+)-(\\d+)\\.m3u8").matcher(Host.backendLog().substring(logged));
        assertTrue(Host.backendLog().substring(logged), link.find());
        // Adding 1440 before the modulo handles a programme that ends after midnight, e.g. 23:30
        // to 00:30 gives (30 - 1410 + 1440) % 1440 = 60.
        int length = (minutes(time.substring(8)) - minutes(time.substring(0, 5)) + 1440) % 1440;
        // For a 60-minute programme the link's duration is 60*60 - 6 = 3594.
        assertEquals(length * 60 - 6, Integer.parseInt(link.group(2)));
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());

        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.pass(300);
        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.pass(300);
        Dialog leave = Host.dialog();
        // Cancel closes the dialog and leaves the catch-up programme playing.
        leave.findViewById(R.id.cancel_action).performClick();
        assertNull(Host.dialog());

        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.pass(300);
        Host.press(player, KeyEvent.KEYCODE_BACK);
        host.pass(300);
        int before = Host.backendLog().length();
        Host.dialog().findViewById(R.id.ok).performClick();
        host.watch(player, 3000);
        // A -now request after OK shows playback has gone back to live.
        assertTrue(Host.backendLog().substring(before).contains("-now.m3u8"));
        assertTrue(player.getSupportFragmentManager().getFragments().get(0) instanceof TvProgramFragment);
    }
}
