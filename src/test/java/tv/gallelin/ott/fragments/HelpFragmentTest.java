/*
 * Checks that the help text appears both from the INFO key and from the menu's help button, and
 * that BACK closes it. Host.screen gives the screen's text, and the HELP line marks the help as
 * shown. After the menu route the genre label must be gone, and one BACK must leave no fragments
 * at all.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    private static final String HELP = "Наляво в списъка: заключване / отключване на канал";

    @Test
    public void helpOpensFromTheInfoKeyAndFromTheMenuAndBackClosesIt() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();

        Host.press(player, KeyEvent.KEYCODE_INFO);
        assertTrue(host.screen(player), host.screen(player).contains(HELP));
        Host.press(player, KeyEvent.KEYCODE_BACK);
        assertFalse(host.screen(player).contains(HELP));

        // BACK first opens the menu, whose help button is then clicked.
        Host.press(player, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_help).performClick();
        Host.idle();
        assertTrue(host.screen(player), host.screen(player).contains(HELP));
        // The menu's own labels, such as the genre entry, must not show once help replaces it.
        assertFalse(host.screen(player).contains("Жанрове"));
        Host.press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());
    }
}
