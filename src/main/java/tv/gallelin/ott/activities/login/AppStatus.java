/*
 * Checks whether the device can reach the internet in two stages: first the platform's view of the
 * active network, then a real TCP connection to port 443 of one fixed host. getInstance stores the
 * application context in a static field that isConnected later reads, so getInstance must be
 * called at least once before isConnected. The socket attempt runs on a one-off worker thread
 * while the caller waits a bounded time for its answer. Any failure, timeout or exception along
 * the way yields false rather than an error.
 */
package tv.gallelin.ott.activities.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AppStatus {

    /**
     * Created eagerly and shared; getInstance returns this same object every time and only
     * refreshes the static context.
     */
    private static AppStatus instance = new AppStatus();
    static Context context;

    public static AppStatus getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        // Above API level 9 the calling thread's StrictMode policy is replaced with one that
        // permits everything, so disk and network calls made on that thread are no longer flagged.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        return instance;
    }

    public boolean isConnected() {
        boolean connected = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the active network counts as usable only if its capabilities report Wi-Fi,
        // cellular, Ethernet or Bluetooth transport; older levels fall back to
        // NetworkInfo.isConnected.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = cm.getActiveNetwork();
            if (nw == null) connected = false;
            else {
                NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                if (actNw != null &&
                        (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) ||
                                (actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) ||
                                (actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)))) {
                    connected = true;
                } else connected = false;
            }

        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) connected = false;
            else if (!info.isConnected()) connected = false;
        }

        try {
            if (connected) {
                // Strip the scheme and slashes so only the host name is left
                String internetURL = "https://tv.provider.example/".replaceAll("(https://)|(http://)|(/)", "");
                connected = internetConnectionAvailable(internetURL, 3000);
            }
        }
        catch (Exception ignored){
            connected = false;
        }

        return connected;
    }

    /**
     * Resolves host by DNS and connects to its port 443, returning true only if connect succeeds
     * within timeOut ms. The DNS lookup is not covered by the socket timeout, so future.get
     * applies the same limit to the whole attempt; a timeout there leaves result null, which
     * becomes false.
     */
    private boolean internetConnectionAvailable(final String host,final int timeOut) {
        Boolean result = null;
        try {
            final Callable<Boolean> hasNetworkAccess = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean hasAccess = false;
                    if ((host != null) && (host != "") && (!host.isEmpty())) {
                        try {
                            InetAddress ia = InetAddress.getByName(host);
                            if ((ia != null) && (!ia.equals(""))) {
                                try (Socket socket = new Socket()) {
                                    SocketAddress socketAddress = new InetSocketAddress(host, 443);
                                    socket.connect(socketAddress, timeOut);
                                    hasAccess = true;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    return hasAccess;
                }
            };
            // A new single-thread executor is made on every call and shut down once the task
            // is in, so its thread ends with the task.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<Boolean> future = executor.submit(hasNetworkAccess);
            executor.shutdown();
            result = future.get(timeOut, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
        }
        return result == null ? false : result;
    }
}
