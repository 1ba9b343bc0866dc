/*
 * Checks that the menu's exit button finishes the player activity, has ShadowProcess record the
 * process as killed, and calls System.exit(0). A real exit would end the test JVM, so a
 * SecurityManager is installed whose checkExit throws instead, turning the exit into a
 * SecurityException that carries its status. Its checkPermission allows everything else, and the
 * earlier manager is put back in finally.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void menuExitFinishesTheAppAndEndsTheProcess() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_BACK);

        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            player.findViewById(R.id.framelayout_tv_content1).findViewById(R.id.button_exit).performClick();
            // Reached only if the click returns without an exit.
            throw new AssertionError("the process did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        // These still hold after the exception cut the click short, so finishing and killing both
        // happen before the exit call.
        assertTrue(player.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
