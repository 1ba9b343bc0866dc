package tv.gallelin.ott.activities;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.activities.login.MainActivity;

/** Apart from NightlyRefreshTest: a second player in the same process starts without a channel. */
@RunWith(RobolectricTestRunner.class)
public class NightlyRefreshInactiveTest {

    private final Host host = new Host();

    @Test
    public void onResumeOnANewDayAnInactiveAccountGoesBackToMainActivity() throws Exception {
        MainExoPlayerActivity player = host.toPlayer();
        // the inactive code added for this device: the stand-in drops its binding
        Host.activated("300400");
        NightlyRefreshTest.backOnANewDay(host, player);

        // Two spaces before "inactive": the log line must match exactly.
        assertTrue(Host.backendLog().contains("api.provider-tv.example / login -> 200  inactive"));
        assertTrue(host.follow(5000) instanceof MainActivity);
        // The player finishes itself rather than staying behind MainActivity.
        assertTrue(player.isFinishing());
    }
}
