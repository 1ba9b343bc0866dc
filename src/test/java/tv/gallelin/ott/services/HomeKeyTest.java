/*
 * Checks that a CLOSE_SYSTEM_DIALOGS broadcast with reason homekey ends the player. After Host
 * opens the player, HomeWatcher is taken from the app's next started service and run through
 * create and start-command by hand. The running-task list is faked so MainExoPlayerActivity is on
 * top. The broadcast is sent inside Host.exits, which must return true, and the player must then
 * be finishing.
 */
package tv.gallelin.ott.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeKeyTest {

    @Test
    public void theHomeKeyClosesThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        Robolectric.buildService(HomeWatcher.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainExoPlayerActivity.class);
        // setTasks sets the list that Robolectric's ActivityManager reports as running tasks.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));

        assertTrue(Host.exits(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            Host.idle();
        }));
        assertTrue(player.isFinishing());
    }
}
