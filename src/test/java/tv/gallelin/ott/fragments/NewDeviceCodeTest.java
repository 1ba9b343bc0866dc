/*
 * Follows the reset-code dialog of the profile panel. An empty code only raises a toast and keeps
 * the dialog open, while code 500600 makes the app exit. After the exit the code is in the default
 * shared preferences under PREF_DEVICE_CODE, the backend log shows the add call, and MainActivity
 * has been started as a new, cleared task. A fresh run of the player then logs in to the same
 * account.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NewDeviceCodeTest {

    @Test
    public void aNewCodeIsStoredAddedAtTheBackendAndTheAppStartsOverWithIt() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.button_profil).performClick();
        player.findViewById(R.id.button_reset_code).performClick();
        Dialog dialog = Host.dialog();

        dialog.findViewById(R.id.dialog_reset_code1).performClick();
        assertEquals("Моля, въведете код!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.code)).setText("500600");
        // Host.exits must return true for this block. The until condition never holds, so it ends
        // only by timing out at 20000 ms or by the exit, giving the click's work that long to
        // reach the exit.
        assertTrue(Host.exits(() -> {
            dialog.findViewById(R.id.dialog_reset_code1).performClick();
            host.until(() -> false, 20000);
        }));
        assertEquals("500600", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PREF_DEVICE_CODE", ""));
        assertTrue(Host.backendLog().contains("ott-api.example / login/add -> 200  account 3"));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Exactly these two flags are expected: the restart replaces the whole task rather than
        // stacking on it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // switchOff ends this run before host.run starts the player activity again from scratch.
        host.switchOff();
        host.run(null, MainExoPlayerActivity.class, null);
        // Account 3 in both log lines ties the added code to the account the next login reaches.
        assertTrue(Host.backendLog().contains("tv-portal.example / login -> 200  account 3"));
    }
}
