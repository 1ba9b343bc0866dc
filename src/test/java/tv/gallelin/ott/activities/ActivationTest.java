/*
 * Runs the app from its player activity under Robolectric against a local backend, once with an
 * active activation code and once with an inactive one. The valid code must end at the player with
 * the code stored, six guide channels loaded, the first channel's number, name and signed stream
 * link shown, and playback reaching the ready state. The inactive code must stop at the login
 * screen with a dialog quoting the server's message and the code. Its new-code button must remove
 * the stored code and lead through MainActivity back to the code form.
 */
package tv.gallelin.ott.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.LoginActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Runs once per class, before any Host is made, so both tests share one running backend.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Host.startBackend();
    }

    @Test
    public void aValidCodeLogsInLoadsTheGuideAndPlaysTheFirstChannel() {
        Host host = new Host();
        // The code is typed into the code form when it shows; run returns the activity the app
        // settles on, the player for an active code.
        Activity player = host.run("100200", MainExoPlayerActivity.class, null);

        assertTrue(player instanceof MainExoPlayerActivity);
        // The stored code must equal the one typed; the empty default makes a missing key fail the
        // check.
        assertEquals("100200", PreferenceManager.getDefaultSharedPreferences(player).getString("PREF_DEVICE_CODE", ""));
        assertEquals(6, MainActivity.epgDataToday.size());
        EPGChannel first = MainActivity.epgDataToday.keySet().iterator().next();
        // The first guide channel shows on the player as number 001, with its name from the loaded
        // guide below.
        assertEquals("001", ((TextView) player.findViewById(R.id.number_channel_on_change)).getText().toString());
        assertEquals(first.getName(), ((TextView) player.findViewById(R.id.textView_channel_on_change)).getText().toString());
        // the link is signed as the app signs it, and the stand-in serves it
        String link = MainExoPlayerActivity.player.getCurrentMediaItem().playbackProperties.uri.toString();
        // A token of 40 hex digits, a dash, 32 hex digits and two integers, plus the loopback
        // address the backend saw, must all be in the link.
        assertTrue(link, link.matches("https://tv\\.provider\\.example/hls/standart/index-\\d+-now\\.m3u8"
                + "\\?token=[0-9a-f]{40}-[0-9a-f]{32}-\\d+-\\d+&remote=127\\.0\\.0\\.1"));
        // Fails unless the player reaches STATE_READY within 20000 ms, which needs the backend to
        // serve the signed link.
        host.until(() -> MainExoPlayerActivity.player.getPlaybackState() == Player.STATE_READY, 20000);
    }

    @Test
    public void anInactiveCodeShowsTheServersMessageAndNewCodeReturnsToTheForm() {
        Host host = new Host();
        Activity login = host.run("300400", MainExoPlayerActivity.class, null);

        assertTrue(login instanceof LoginActivity);
        Dialog dialog = Host.dialog();
        assertNotNull(dialog);
        String texts = Host.texts(dialog.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Абонаментът към този код е спрян."));
        // The dialog names the device by the mac_address label, then a space and the code, here
        // "300400".
        assertTrue(texts, texts.contains(RuntimeEnvironment.getApplication().getString(R.string.mac_address) + " 300400"));

        dialog.findViewById(R.id.new_code).performClick();
        // The key itself is gone after the click, not just set to an empty value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("PREF_DEVICE_CODE"));
        // follow waits up to 5000 ms for the next activity started: first MainActivity, then the
        // login form it opens.
        Activity main = host.follow(5000);
        assertTrue(main instanceof MainActivity);
        Activity form = host.follow(5000);
        assertTrue(form instanceof LoginActivity);
        assertTrue(form.findViewById(R.id.email).isShown());
    }
}
