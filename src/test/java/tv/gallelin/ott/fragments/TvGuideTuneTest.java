/*
 * Checks that OK in the guide on the second channel's programme that is airing now tunes that
 * channel. After DOWN, RIGHT is pressed while the programme under the cursor ends at or before the
 * current Athens time, so the cursor lands on the one airing. An end of 00:00 stops the loop,
 * since parsed as a time it could never be after now. After OK the guide must close, the channel
 * banner must show 002 with the same title, and the backend log must show the channel's stream
 * request.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalTime;
import java.time.ZoneId;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a 1080p TV
public class TvGuideTuneTest {

    @Test
    public void okOnTheNextChannelsCurrentProgrammeTunesIt() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_PROG_RED);
        host.watch(player, 1500);
        Host.press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        host.watch(player, 300);
        // DOWN keeps the time column of 101's current programme: 102's programmes over by now are passed
        LocalTime now = LocalTime.now(ZoneId.of("Europe/Athens"));
        // substring(8) is the end of the HH:mm - HH:mm field; for example, with now at 10:15, a
        // programme ending 10:00 is passed and one ending 11:00 stops the loop.
        for (String end; !(end = TvGuideTest.header(player)[2].substring(8)).equals("00:00") && !LocalTime.parse(end).isAfter(now); ) {
            Host.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
            host.watch(player, 300);
        }
        String title = ((TextView) player.findViewById(R.id.title)).getText().toString();
        // The log length before OK, so that only the request caused by tuning is searched.
        int logged = Host.backendLog().length();

        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        host.watch(player, 1500);

        // Tuning closes the guide, leaving no fragment.
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals("002", ((TextView) player.findViewById(R.id.number_channel_on_change)).getText().toString());
        assertEquals(title, ((TextView) player.findViewById(R.id.textView_event_title_channel_on_change)).getText().toString());
        host.until(() -> Host.backendLog().substring(logged).contains("/hls/novini/index.m3u8"), 10000);
    }
}
