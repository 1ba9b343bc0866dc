package tv.gallelin.ott.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.activities.login.LoginActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.models.Constants;

/** ExecuteUpdateCache's own run, which its Timer starts after midnight: brought forward to now. */
@RunWith(RobolectricTestRunner.class)
public class NightlyTimerTest {

    private final Host host = new Host();

    @Test
    public void afterMidnightTheAccountIsCheckedThenTheEpgReloadedOrMainActivityStarted() throws Exception {
        host.toPlayer();
        TimerTask nightly = nightly();
        assertTrue("no ExecuteUpdateCache timer", nightly != null);
        // nextExecutionTime is a private field of java.util.TimerTask, read by reflection.
        long due = (long) field(nightly, "nextExecutionTime");
        Calendar athens = Calendar.getInstance(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        athens.setTimeInMillis(due);
        // Due at 00:00 in the Constants.TIMEZONE_COUNTRY zone, 3 to 33 s past the minute: 00:00:17
        // passes, 23:59:59 fails.
        assertEquals(0, athens.get(Calendar.HOUR_OF_DAY) * 60 + athens.get(Calendar.MINUTE));
        assertTrue(athens.get(Calendar.SECOND) >= 3 && athens.get(Calendar.SECOND) <= 33);
        // Never in the past, and no later than a day plus the 33 s.
        assertTrue(due > System.currentTimeMillis() && due < System.currentTimeMillis() + 86400000L + 33000L);

        int logged = Host.backendLog().length();
        fireNow(nightly);
        host.until(() -> Host.backendLog().substring(logged).contains("tv.provider.example / tv -> 200"), 30000);
        assertTrue(Host.backendLog().substring(logged).contains("tv.provider.example / login -> 200  account 1"));
        // the reload sets the next night's run
        host.until(() -> nightly() != null && nightly() != nightly, 10000);

        // the inactive code added for this device: the stand-in drops its binding
        Host.activated("300400");
        fireNow(nightly());
        // 30 s leaves time for the login round-trip.
        assertTrue(host.follow(30000) instanceof MainActivity);
        assertTrue(Host.backendLog().substring(logged).contains("tv.provider.example / login -> 200  inactive"));

        // the stored code binds the box again and the load sets the next run; its check fails, the stand-in gone
        assertTrue(host.follow(30000) instanceof LoginActivity);
        assertTrue(host.follow(30000) instanceof MainActivity);
        host.until(() -> nightly() != null, 30000);
        // Cleared so that follow sees only the start caused by the failed check.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With the backend gone the check fails, and that failure must also lead to MainActivity.
        Host.stopBackend();
        fireNow(nightly());
        assertTrue(host.follow(30000) instanceof MainActivity);
    }

    /** The task an ExecuteUpdateCache Timer holds (the latest set, if more than one), or null. */
    private static TimerTask nightly() {
        TimerTask found = null;
        for (TimerTask task : timers().keySet()) {
            // Matched by class-name prefix; of several, the latest time wins, and on a tie the one
            // seen last.
            if (task.getClass().getName().startsWith("tv.gallelin.ott.activities.login.ExecuteUpdateCache$")
                    && (found == null || (long) field(task, "nextExecutionTime") >= (long) field(found, "nextExecutionTime"))) {
                found = task;
            }
        }
        return found;
    }

    /** The clock reaching the task's time: its Timer wakes and runs it. */
    private static void fireNow(TimerTask task) throws Exception {
        Object queue = timers().get(task);
        // Locked on the queue, as TimerThread's own loop is, so the thread cannot read the old
        // time midway.
        synchronized (queue) {
            Field time = TimerTask.class.getDeclaredField("nextExecutionTime");
            time.setAccessible(true);
            time.setLong(task, System.currentTimeMillis());
            // Wakes the thread from its timed wait, so the task runs now rather than at its old
            // time.
            queue.notify();
        }
    }

    /** The next task of each live Timer, with its Timer's queue. */
    private static Map<TimerTask, Object> timers() {
        Map<TimerTask, Object> timers = new HashMap<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread") && thread.isAlive()) {
                Object queue = field(thread, "queue");
                // TaskQueue is a heap starting at index 1, so [1] is each Timer's earliest task. A
                // task queued behind another on the same Timer is not seen.
                TimerTask next = ((TimerTask[]) field(queue, "queue"))[1];
                if (next != null) {
                    timers.put(next, queue);
                }
            }
        }
        return timers;
    }

    private static Object field(Object of, String name) {
        try {
            // A task's timing fields are declared on TimerTask itself, and getDeclaredField does
            // not search superclasses.
            Field field = (of instanceof TimerTask ? TimerTask.class : of.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
