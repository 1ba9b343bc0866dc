/*
 * Follows the first tune. The banner shows 001 with its name and a time range, then hides. The
 * backend accepts the signed -now link of the current programme, and the radio splash appears. The
 * statistics are then checked in order: user statistics at start, the programme's statistics
 * later, the event stored as JSON in shared preferences, and update_statistics for that same event
 * once playback stops.
 */
package tv.gallelin.ott.activities.player;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class TuneTest {

    @Test
    public void thePlayerTunesTheFirstChannelShowsItsBannerAndCountsTheViewing() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();

        View banner = player.findViewById(R.id.linearLayout_channel_on_change);
        String shown = Host.texts(banner);
        assertTrue(shown, shown.startsWith("001\nСтандарт ТВ\n"));
        // The pattern asks for an "hh:mm - hh:mm" range anywhere in the text; (?s) lets . cross
        // the newlines between views.
        assertTrue(shown, shown.matches("(?s).*\\d\\d:\\d\\d - \\d\\d:\\d\\d.*"));
        host.until(() -> banner.getVisibility() != View.VISIBLE, 10000);
        // the signed catch-up link of the current programme is accepted
        host.until(() -> Host.backendLog().matches("(?s).*/hls/standart/index-\\d+-now\\.m3u8 - -> 200.*"), 10000);
        // the stream has no video: the radio splash with the logo
        host.until(() -> player.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE, 10000);

        // statistics: the user at start, the programme 30 s after tuning, its end when playback stops
        assertTrue(Host.backendLog().contains("user_statistics -> 200"));
        // The 40 s bound covers the 30 s delay before the programme is counted. The leading space
        // excludes the "user_statistics" and "update_statistics" entries.
        host.until(() -> Host.backendLog().contains(" statistics -> 200"), 40000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        assertTrue(prefs.contains("PREF_DB_USER_ID"));
        host.until(() -> prefs.getString("PREF_LAST_WATCHING_EV_STATS", "").contains("eventId"), 10000);
        // The event id is taken from the stored JSON so that the update can be matched against
        // that exact event.
        long eventId = new JSONObject(prefs.getString("PREF_LAST_WATCHING_EV_STATS", "")).getLong("eventId");
        Host.press(player, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The trailing newline makes the id match as a whole, so an id that only begins with these
        // digits does not pass.
        host.until(() -> Host.backendLog().contains("update_statistics -> 200  event " + eventId + "\n"), 10000);
    }
}
