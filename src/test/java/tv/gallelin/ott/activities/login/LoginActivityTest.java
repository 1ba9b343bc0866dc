/*
 * Opens the login form with no stored code and clicks login on an empty code field. The click must
 * show a toast, leave the button enabled and store no code.
 */
package tv.gallelin.ott.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.gallelin.ott.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void withoutStoredCodeTheFormShowsAndAnEmptyCodeIsRefused() {
        // setup runs create, start and resume, so the form's views are laid out and shown.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.email);
        Button login = activity.findViewById(R.id.button);
        assertTrue(code.isShown());
        assertTrue(login.isShown());

        login.performClick();

        // The toast text is checked exactly, in the app's language.
        assertEquals("Моля, въведете код!", ShadowToast.getTextOfLatestToast());
        // no request: the code isn't stored and the button isn't disabled for a running request
        assertTrue(login.isEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("PREF_DEVICE_CODE"));
    }
}
