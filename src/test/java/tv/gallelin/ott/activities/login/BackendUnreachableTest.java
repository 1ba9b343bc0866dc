package tv.gallelin.ott.activities.login;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import tv.gallelin.ott.Host;
import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.GallelinHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class BackendUnreachableTest {

    @Test
    public void theSecondFailureShowsTheErrorDialogAndReloadStartsOver() throws Exception {
        // A stored code makes MainActivity contact the backend directly, without the login form.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_DEVICE_CODE", "100200").commit();
        Host host = new Host();
        Dialog dialog;
        // the backend's port takes connections, but nothing answers on them
        try (ServerSocket port = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                while (true) {
                    try {
                        // Each connection is accepted and closed at once, so no reply is ever
                        // sent.
                        port.accept().close();
                    } catch (Exception closed) {
                        return;
                    }
                }
            }).start();

            Activity first = host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            // A count of 1 is the first failure; no dialog may show yet.
            host.until(() -> MainActivity.countError == 1, 20000);
            assertNull(Host.dialog());
            // the first failure starts MainActivity again after 15 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(first.isFinishing());
            host.follow(1000);
            host.until(() -> Host.dialog() != null, 20000);
            dialog = Host.dialog();
            String texts = Host.texts(dialog.getWindow().getDecorView());
            assertTrue(texts, texts.contains(RuntimeEnvironment.getApplication().getString(R.string.no_tv_connection)));
        }

        // The port is free again once the socket closes, so the backend can take it.
        Host.startBackend();
        Host.activated("100200");
        // Reload must start MainActivity within 1000 ms and reach GallelinHomeActivity within
        // 30000 ms.
        dialog.findViewById(R.id.reload).performClick();
        Activity main = host.follow(1000);
        assertTrue(main instanceof MainActivity);
        assertTrue(host.follow(30000) instanceof GallelinHomeActivity);
    }
}
