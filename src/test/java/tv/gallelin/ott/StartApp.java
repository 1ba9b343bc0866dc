package tv.gallelin.ott;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.activities.MainExoPlayerActivity;

/**
 * The start command (README): the app from its launcher activity under Robolectric (the host),
 * against the backend stand-in. The activation code comes from -Dcode and is typed into the code
 * form when that form shows; each screen the app reaches is printed, up to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The backend goes up before the app starts, so the launcher's first requests find
        // something to answer them.
        Host.startBackend();
        Host host = new Host();
        // Every screen the app reaches is printed as it appears, not just the one the run ends on.
        host.run(System.getProperty("code"), MainExoPlayerActivity.class, activity -> System.out.print(host.screen(activity)));
    }
}
