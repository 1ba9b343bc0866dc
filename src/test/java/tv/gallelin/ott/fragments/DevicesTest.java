/*
 * Drives the devices list from the menu under Robolectric. The list is opened, and other devices
 * are deleted, while Host.reachable is off, and each time the screen must answer within 5 s. The
 * test then switches reachability back on and waits with host.until for the rows and the backend
 * log to change. The private row helper finds a list row by the device id in its text. The test
 * ends by recreating the activity, checking that the list comes back, and checking that the
 * dialog's cancel button removes both the list view and the DevicesFragment.
 */
package tv.gallelin.ott.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void theAccountsDevicesAreListedAnotherOneDeletedAndCancelCloses() throws Exception {
        Host host = new Host();
        MainExoPlayerActivity player = host.toPlayer();
        // BACK on the playing screen opens the menu whose button_devices is clicked below.
        Host.press(player, KeyEvent.KEYCODE_BACK);
        // the list opens at once while the stand-in keeps silent, and fills once it answers
        Host.reachable(false);
        // The clock is read around both the click and Host.idle, so the measured time includes the
        // work the list does on the main looper before it returns.
        long opening = System.currentTimeMillis();
        player.findViewById(R.id.button_devices).performClick();
        Host.idle();
        long waited = System.currentTimeMillis() - opening;
        // Reachability comes back before the assert, so the list's pending request can be answered
        // and fill the rows that until waits for.
        Host.reachable(true);
        assertTrue("the screen waited " + waited + " ms on the stand-in", waited < 5000);

        ListView devices = player.findViewById(R.id.list_devices);
        // until polls for up to 10000 ms and waits on the third id only. All three ids are then
        // checked on one snapshot of the texts.
        host.until(() -> Host.texts(devices).contains("f00dfeed12345678"), 10000);
        String shown = Host.texts(devices);
        assertTrue(shown, shown.contains(Host.ANDROID_ID) && shown.contains("a1b2c3d4e5f60718") && shown.contains("f00dfeed12345678"));
        View self = row(devices, Host.ANDROID_ID);
        // The row of the device itself (Host.ANDROID_ID) keeps its delete control INVISIBLE rather
        // than GONE, so it keeps its layout but offers no delete.
        assertEquals(View.INVISIBLE, self.findViewById(R.id.layout_delete_item).getVisibility());

        View other = row(devices, "a1b2c3d4e5f60718");
        // Focus goes to the delete layout so that the DPAD_CENTER below acts on that row's delete
        // control.
        other.findViewById(R.id.layout_delete_item).requestFocus();
        // while the server is slow to answer, the screen takes keys at once; the row goes when it answers
        Host.reachable(false);
        long pressed = System.currentTimeMillis();
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        // Only the key dispatch is timed here; the removal itself is awaited after reachability
        // returns.
        assertTrue(System.currentTimeMillis() - pressed < 5000);
        Host.reachable(true);
        host.until(() -> !Host.texts(devices).contains("a1b2c3d4e5f60718"), 10000);
        // The log line shows the delete reached the backend, not only that the row left the list,
        // and the third device must survive it.
        assertTrue(Host.backendLog().contains("removed a1b2c3d4e5f60718"));
        assertTrue(Host.texts(devices).contains("f00dfeed12345678"));
        // a touch the list takes for a scroll (down, then cancelled) deletes nothing
        View delete = row(devices, "f00dfeed12345678").findViewById(R.id.layout_delete_item);
        // A DOWN and then a CANCEL at (1,1), with no UP between them, is what a child gets when
        // its list takes the gesture over as a scroll, so no click can follow.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
            delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        // A second goes by, so that a delete, had one been sent, would be in the log by now.
        host.pass(1000);
        assertFalse(Host.backendLog().contains("removed f00dfeed12345678"));

        // the last other one: the reply lists this box alone
        row(devices, "f00dfeed12345678").findViewById(R.id.layout_delete_item).requestFocus();
        // After this delete only the device itself remains, and the row must still vanish.
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        host.until(() -> !Host.texts(devices).contains("f00dfeed12345678"), 10000);

        // the screen made anew (a configuration change, or the process restored) lists them again
        MainExoPlayerActivity again = host.recreate(player);
        host.until(() -> again.findViewById(R.id.list_devices) != null && Host.texts(again.findViewById(R.id.list_devices)).contains(Host.ANDROID_ID), 10000);

        // Cancel must remove both the ListView and the DevicesFragment, checked after idle.
        again.findViewById(R.id.dialog_cancel).performClick();
        Host.idle();
        assertNull(again.findViewById(R.id.list_devices));
        assertFalse(again.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicesFragment));
    }

    /**
     * Returns the first laid-out child whose texts contain deviceId. Only rows currently attached
     * as children are searched, so a row that is not attached counts as not listed and fails with
     * the id and the whole list text.
     */
    private static View row(ListView list, String deviceId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(deviceId)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(deviceId + " not listed: " + Host.texts(list));
    }
}
