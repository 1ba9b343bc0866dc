/*
 * Walks the menu's focus and its levels. BACK opens the menu with Program focused, and Profile
 * swaps the main panel for the profile panel with change-PIN focused. Each further BACK steps out
 * one level until no fragment remains and the player is set to play. The activity is then
 * recreated with the menu open, and its reset-channels button must bring up no dialog.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    @Test
    public void backOpensTheMenuAndStepsBackOutOfTheProfilePanelToPlayback() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();

        Host.press(player, KeyEvent.KEYCODE_BACK);
        View menu = player.findViewById(R.id.framelayout_tv_content1);
        assertTrue(menu.findViewById(R.id.button_program).isFocused());
        menu.findViewById(R.id.button_profil).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.profile_menu).getVisibility());
        // Focus moves into the profile panel on its first action, so remote keys land there.
        assertTrue(menu.findViewById(R.id.button_change_pin).isFocused());

        Host.press(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu).getVisibility());
        // Focus returns to the Profile button that opened the panel, not to the first menu button.
        assertTrue(menu.findViewById(R.id.button_profil).isFocused());
        Host.press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());
        // playerView is a static field of the activity; playWhenReady must be true once the menu
        // is closed.
        assertTrue(MainExoPlayerActivity.playerView.getPlayer().getPlayWhenReady());

        // the menu made anew with its screen (a configuration change, or the process restored)
        // has no player screen of its own: reset channels is skipped
        Host.press(player, KeyEvent.KEYCODE_BACK);
        MainExoPlayerActivity again = host.recreate(player);
        again.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_resetChannels).performClick();
        Host.idle();
        assertNull(Host.dialog());
    }
}
