/*
 * Opens the profile menu and then the change-PIN dialog, and types digits key by key into the
 * current, new and confirm fields. A toast is checked for each case: a wrong current PIN, a short
 * new PIN, a mismatched confirmation and success. INVIVO_PIN is only stored on success, which also
 * closes the dialog. The test then checks that a lock dialog refuses the old PIN and takes the new
 * one. Last, after both pause/resume and recreation, only one PIN-change dialog may be showing.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ChangePinTest {

    @Test
    public void theRemoteFillsTheThreeFieldsAndOnlyACorrectChangeStoresTheNewPin() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        Host.press(player, KeyEvent.KEYCODE_BACK);
        // BACK opens the menu, where the profile button is found inside framelayout_tv_content1.
        player.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_profil).performClick();

        Dialog dialog = changePin(player);
        // the screen paused and resumed (Home, then back to the app) keeps its one dialog
        host.started.get(host.started.size() - 1).pause().resume();
        assertSame(dialog, Host.dialog());
        // Twelve digits fill three fields of four each, as the display check below shows.
        type(dialog, "111156785678");
        // Each field shows its digits joined by no-break spaces, and fields() puts "|" between the
        // fields.
        assertEquals("1\u00A01\u00A01\u00A01|5\u00A06\u00A07\u00A08|5\u00A06\u00A07\u00A08", fields(dialog));
        Host.press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Въведеният текущ пин е грешен!", ShadowToast.getTextOfLatestToast());
        Host.press(dialog, KeyEvent.KEYCODE_BACK);

        dialog = changePin(player);
        // Six digits give the new PIN only two, so the check after two DOWNs and OK refuses it.
        type(dialog, "123456");
        Host.press(dialog, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Новият пин е грешен, моля попълнете полето \"Въведете новия пин\" отново.", ShadowToast.getTextOfLatestToast());
        Host.press(dialog, KeyEvent.KEYCODE_BACK);

        dialog = changePin(player);
        // The confirm PIN differs from the new one in its last digit.
        type(dialog, "123456785679");
        Host.press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Пина не съвпада, моля попълнете полето \"Потвърдете новия пин\" отново.", ShadowToast.getTextOfLatestToast());
        // Only the confirm field is reset to underscores, so four more digits refill it; "1234"
        // got past the current-PIN check, since the message is about the confirmation.
        assertEquals("1\u00A02\u00A03\u00A04|5\u00A06\u00A07\u00A08|_\u00A0_\u00A0_\u00A0_", fields(dialog));
        assertTrue(!prefs.contains("INVIVO_PIN"));
        type(dialog, "5678");
        Host.press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Успешно променихте пина. Нов пин: 5678", ShadowToast.getTextOfLatestToast());
        assertNull(Host.dialog());
        // The PIN is stored with no-break spaces between the digits, just as the field shows it.
        assertEquals("5\u00A06\u00A07\u00A08", prefs.getString("INVIVO_PIN", null));

        // the lock dialogs now take the new PIN only
        Host.press(player, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT);
        // The old PIN is refused by the lock dialog, and LEFT then opens it again for a second
        // try.
        type(Host.dialog(), "1234");
        assertEquals("Грешен пин!", ShadowToast.getTextOfLatestToast());
        Host.press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        type(Host.dialog(), "5678");
        // Only the new PIN lets the lock be saved under this key.
        assertTrue(prefs.contains("LOCKED_CHANNEL101"));

        // the screen made anew (a configuration change, or the process restored) shows the PIN change once
        Host.press(player, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_profil).performClick();
        changePin(player);
        host.recreate(player);
        Host.idle();
        // Exactly one showing dialog with a current_pin field means recreating the screen did not
        // add a second PIN-change dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.current_pin) != null).count());
    }

    /**
     * Host.idle() lets the click's dialog show before Host.dialog() reads it.
     */
    private static Dialog changePin(MainExoPlayerActivity player) {
        player.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_change_pin).performClick();
        Host.idle();
        return Host.dialog();
    }

    private static void type(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            // The key code is offset from KEYCODE_0, e.g. '5' gives KEYCODE_0 + 5, so only digit
            // characters map to digit keys.
            Host.press(dialog, KeyEvent.KEYCODE_0 + digit - '0');
        }
    }

    private static String fields(Dialog dialog) {
        return text(dialog, R.id.current_pin) + "|" + text(dialog, R.id.new_pin) + "|" + text(dialog, R.id.confirm_new_pin);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
