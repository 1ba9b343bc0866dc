/*
 * Moves a channel in the player's list by touch and checks three things. The new order is stored
 * and kept across a restart. A stored order naming a channel no longer offered still lists the
 * unnamed channel last. The menu's reset forgets the order and restarts the app. The static
 * helpers are shared with ChannelOrderCodeTest: order reads the list's channel ids, touch sends
 * one finger event to a row's middle, and assertStartsOverInTheServersOrder checks the restart
 * that follows a reset.
 */
package tv.gallelin.ott.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;

@RunWith(RobolectricTestRunner.class)
public class ChannelOrderTest {

    private final Host host = new Host();
    /**
     * The application's default preferences, where the app keeps the order under
     * PREF_CHANNELS_LIST.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void aDraggedOrderSurvivesARestartAndTheMenusResetForgetsIt() throws Exception {
        MainExoPlayerActivity player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView list = player.findViewById(R.id.tv_list);
        // Before any drag the list is in the server's order, 101 to 106.
        assertEquals("101;102;103;104;105;106", order(list));

        // the first row picked up and moved one row down; the player's keys pause while it moves
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        touch(list, MotionEvent.ACTION_DOWN, first);
        touch(list, MotionEvent.ACTION_MOVE, second);
        Host.press(player, KeyEvent.KEYCODE_DPAD_UP);
        host.pass(1500);
        // Every /hls/ request logged so far must be under /hls/standart/; a request to any other
        // /hls/ path would fail the check.
        assertTrue(Host.backendLog().lines().filter(line -> line.contains("/hls/")).allMatch(line -> line.contains("/hls/standart/")));
        touch(list, MotionEvent.ACTION_UP, second);
        // The order is stored once the finger lifts: 101 and 102 swapped, the rest as before.
        assertEquals("102;101;103;104;105;106", prefs.getString("PREF_CHANNELS_LIST", ""));

        // switchOff then toPlayer starts the app over, so the list is built again from the stored
        // order.
        host.switchOff();
        player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("102;101;103;104;105;106", order(player.findViewById(R.id.tv_list)));

        // an order stored for an earlier lineup (999 is no longer offered) still lists the channel it does not name, last
        prefs.edit().putString("PREF_CHANNELS_LIST", "102;101;103;104;105;999").commit();
        host.switchOff();
        player = host.toPlayer();
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("102;101;103;104;105;106", order(player.findViewById(R.id.tv_list)));

        // Two BACKs close the list and return to the player's menu, where the profile and reset
        // buttons are reached.
        Host.press(player, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        player.findViewById(R.id.button_profil).performClick();
        player.findViewById(R.id.button_resetChannels).performClick();
        // In this flow the dialog's dialog_cancel click is what ends the process.
        assertTrue(Host.exits(() -> Host.dialog().findViewById(R.id.dialog_cancel).performClick()));
        assertStartsOverInTheServersOrder(host);
    }

    /** The stored order forgotten, the app started over (its process ended) in the server's order. */
    static void assertStartsOverInTheServersOrder(Host host) {
        // The key must be removed, not emptied.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("PREF_CHANNELS_LIST"));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent must carry exactly NEW_TASK and CLEAR_TASK, no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        host.switchOff();
        // A null code types nothing, so the app must log in with its stored code and arrive at the
        // player.
        MainExoPlayerActivity player = (MainExoPlayerActivity) host.run(null, MainExoPlayerActivity.class, null);
        Host.press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("101;102;103;104;105;106", order(player.findViewById(R.id.tv_list)));
    }

    /** The channels of the list's rows, top down. */
    static String order(ListView list) {
        StringBuilder ids = new StringBuilder();
        // Walks the adapter's items rather than the visible rows, so channels scrolled out of view
        // are counted too; for 101 and 102 it yields "101;102", with no separator before the
        // first.
        for (int i = 0; i < list.getCount(); i++) {
            ids.append(i == 0 ? "" : ";").append(((EPGChannel) list.getItemAtPosition(i)).getId());
        }
        return ids.toString();
    }

    /** The finger on the list, at the middle of the row. */
    static void touch(ListView list, int action, View row) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same instant. x is half the row's width; y is the row's top,
        // taken relative to the list, plus half its height, so the event lands in that row's
        // middle; meta state is 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        // Lets the list handle the event before the next step sends another one.
        Host.idle();
    }
}
