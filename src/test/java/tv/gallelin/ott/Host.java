package tv.gallelin.ott;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Request;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.LoginActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.activities.login.OkHttpUtills;

/**
 * The device around the app under Robolectric: it does only what Android and the user would do.
 * It starts the backend stand-in (stubs/Backend.java) in its own process, gives the device an
 * Ethernet network and an ANDROID_ID, starts each activity the app starts, grants the permissions
 * the app asks for, lets time pass while the app's tasks run, and tells what a screen shows.
 */
public class Host {

    public static final String ANDROID_ID = "5ca1ab1e0ddba11";

    private static Process backend;

    /**
     * Every controller the host built, so recreate and switchOff can find them; start appends,
     * switchOff empties.
     */
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * Toasts already reported by screen, so only a newer one is printed.
     */
    private int toasts;

    /** Starts the stand-in on its own data (stubs/), once. */
    public static synchronized void startBackend() throws Exception {
        // Only the first call starts it; later calls keep the running process, whatever data it
        // was given.
        if (backend == null) {
            startBackend(new File("stubs"));
        }
    }

    /** Starts the stand-in with a fresh state file and its data (the *.tsv files) read from the given directory, and waits until it listens. */
    public static synchronized void startBackend(File data) throws Exception {
        File state = new File("target/stub/test-state.tsv");
        state.delete();
        // Same Java as the tests, listening on 443 as listening() probes; all its output goes to
        // backend.log, which backendLog reads.
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstub.data=" + data, "-cp", "target/stub/classes", "Backend", "443", state.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stub/backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(Host::stopBackend));
        // Waits up to 60 s, probing every 200 ms. A process that has already died fails at once
        // and points at its log.
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (!backend.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the backend stand-in did not start: see target/stub/backend.log");
            }
            Thread.sleep(200);
        }
    }

    /** A copy of the stand-in's data (stubs/*.tsv) in target/stub/<name>, for a test to change before startBackend(data). */
    public static File stubData(String name) throws IOException {
        // mkdirs for the first copy. REPLACE_EXISTING lets a later test take a fresh copy under
        // the same name.
        File data = new File("target/stub", name);
        data.mkdirs();
        for (String file : new String[]{"accounts.tsv", "channels.tsv", "devices.tsv", "programmes.tsv"}) {
            Files.copy(Path.of("stubs", file), data.toPath().resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
        return data;
    }

    /** Stops the stand-in and waits until it is gone. */
    public static synchronized void stopBackend() {
        if (backend != null) {
            // Killed, then waited for, so port 443 is free before the next start.
            backend.destroyForcibly();
            try {
                backend.waitFor();
            } catch (InterruptedException ignored) {
            }
            backend = null;
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // 500 ms per try. Any failure, refused or timed out, counts as not listening yet.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** What the stand-in has logged so far, a request a line. */
    public static String backendLog() {
        try {
            // Decoded as UTF-8 and read whole on each call.
            return new String(java.nio.file.Files.readAllBytes(new File("target/stub/backend.log").toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The device as activated with the code in an earlier run: the stand-in has it bound. */
    public static void activated(String code) throws Exception {
        OkHttpUtills.createHttpClient(40).newCall(new Request.Builder().url("https://auth.example/?cmd=login&for=add&code="
                + code + "&device_uuid=" + ANDROID_ID + "&device_name=box").build()).execute().close();
    }

    /** A box on Ethernet, with its own ANDROID_ID and shared storage. */
    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        // Shared storage the app can reach through Environment.
        ShadowEnvironment.addExternalDir("sdcard");
        // Set before any activity starts, so the app reads this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        setOnline(true);
    }

    public void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Without a transport the capabilities mean no network, so setOnline(false) keeps the
        // active network but with empty capabilities.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts an activity as Android does for the intent. */
    public <T extends Activity> T start(Intent intent) {
        // setup runs create, start, resume and visible, as a launch does.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        started.add(controller);
        // Permission requests made during setup are answered at once.
        grantPermissions(controller.get());
        // a grant may have recreated the activity
        return (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents can be started; one without a component throws here, and
            // nextStarted drops those.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The user's "Allow" for every permission the activity asks for. */
    public void grantPermissions(Activity activity) {
        // Only the latest request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Granted in the shadow package manager first, so checkSelfPermission agrees with the
        // results passed on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs what the result handler posted.
        idle();
    }

    /** The next activity the app started, if any, started by the host (a permission request is the host's own). */
    public Activity next() {
        Intent intent = nextStarted();
        return intent == null ? null : start(intent);
    }

    private static Intent nextStarted() {
        Intent intent;
        // Implicit intents are skipped; permission requests are answered by grantPermissions, not
        // started.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Lets the time pass in step with the clock, running posted work, until the condition holds. */
    public void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError, which run catches as nothing having happened.
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The user's way in: the launcher activity, then each activity the app starts; the code is
     * typed into the code form when it shows and Login pressed. Stops at an activity of the given
     * class, or where the app starts nothing more; each screen goes to the listener once shown.
     */
    public Activity run(String code, Class<? extends Activity> stopAt, Consumer<Activity> shown) {
        Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        while (true) {
            if (shown != null) {
                // Two seconds for the screen to fill before the listener sees it.
                pass(2000);
                shown.accept(activity);
            }
            if (stopAt.isInstance(activity)) {
                return activity;
            }
            // Only while the code form shows. code is cleared after, so a login screen shown again
            // is left alone.
            if (activity instanceof LoginActivity && activity.findViewById(R.id.email) != null && code != null) {
                ((EditText) activity.findViewById(R.id.email)).setText(code);
                activity.findViewById(R.id.button).performClick();
                code = null;
            }
            // until the app starts another activity or opens a dialog
            Intent[] next = new Intent[1];
            // Counted now, so only a dialog opened after this point ends the wait.
            int dialogs = ShadowDialog.getShownDialogs().size();
            try {
                // next[0] keeps the intent the condition found, since the lambda can only fill an
                // array slot.
                until(() -> (next[0] = nextStarted()) != null || ShadowDialog.getShownDialogs().size() > dialogs, 30000);
            } catch (AssertionError nothingHappened) {
                // the app stays on this screen
            }
            if (next[0] == null) {
                // a dialog, or nothing more: the screen the app ends on
                if (shown != null) {
                    // The end screen goes to the listener again, with whatever changed during the
                    // wait.
                    shown.accept(activity);
                }
                return activity;
            }
            activity = start(next[0]);
        }
    }

    /** Android makes a started activity anew (a configuration change, or the process restored); the new instance. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                // The controller then holds the new instance, so started still finds it.
                return (T) controller.recreate().get();
            }
        }
        throw new IllegalArgumentException(activity + " was not started by the host");
    }

    /** The dialog the app showed last, if it is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog was dismissed, even if an older one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out, "");
        return out.toString();
    }

    /** An activated box switched on: the launcher, then each activity the app starts, up to the player. */
    public MainExoPlayerActivity toPlayer() throws Exception {
        startBackend();
        // Code 100200 is bound first and stored as PREF_DEVICE_CODE, so the app starts as an
        // activated box and run types no code.
        activated("100200");
        // commit writes before the launcher reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_DEVICE_CODE", "100200").commit();
        Activity player = run(null, MainExoPlayerActivity.class, null);
        if (!(player instanceof MainExoPlayerActivity)) {
            throw new AssertionError("the app stopped at " + player);
        }
        // Runs the work the player posted while starting.
        idle();
        return (MainExoPlayerActivity) player;
    }

    /** The remote: each key pressed and released on the window that has the focus. */
    public static void press(Window.Callback window, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Down, then up, to the window callback; idle after each key lets its effects land
            // before the next one.
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            idle();
        }
    }

    /** Lets the given time pass. */
    public void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is one second longer than the wait, so a slow round does not fail it.
        until(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Waits until the app starts another activity, and starts it. */
    public Activity follow(long timeoutMs) {
        Intent[] intent = new Intent[1];
        // Fails with AssertionError when nothing starts in time.
        until(() -> (intent[0] = nextStarted()) != null, timeoutMs);
        return start(intent[0]);
    }

    public static void idle() {
        // Runs everything due on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the activity, its visible texts, open dialogs and new toasts. */
    public String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("  [dialog]\n");
                texts(dialog.getWindow().getDecorView(), out, "    ");
            }
        }
        // Only a toast newer than the last screen call is printed, and only the latest of them.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out, String indent) {
        // A hidden view hides its whole subtree. A visible view that is off screen or has no size
        // is still listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces, so one view stays one line.
            out.append(indent).append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /** Runs the step with System.exit refused (the test JVM lives on); tells whether the app asked to exit. */
    public static boolean exits(Runnable step) {
        boolean[] asked = {false};
        // checkPermission allows everything, so only exit is refused, and the SecurityException
        // unwinds the step.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                asked[0] = true;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            step.run();
        } catch (RuntimeException e) {
            // Once exit was asked, any runtime exception from the step is taken as that unwinding.
            if (!asked[0]) {
                throw e;
            }
        } finally {
            // Removed in every case, so later tests run without it.
            System.setSecurityManager(null);
        }
        return asked[0];
    }

    /** The app's screens closed, as when its process ends or the box is switched off. */
    public void switchOff() {
        for (ActivityController<? extends Activity> controller : started) {
            // Activities the app already destroyed are skipped; the rest go through pause, stop
            // and destroy, in Android's order.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
    }

    /** The stand-in stops answering, as behind a network that is gone, or answers again. */
    public static void reachable(boolean reachable) throws Exception {
        new ProcessBuilder("kill", reachable ? "-CONT" : "-STOP", String.valueOf(backend.pid())).start().waitFor();
    }

    /** The display draws a frame of the activity's window (custom views such as the guide lay out their items while drawn). */
    public static void draw(Activity activity) {
        // A plain Canvas with no bitmap: the frame runs layout and draw code, not pixels.
        activity.getWindow().getDecorView().draw(new android.graphics.Canvas());
        idle();
    }

    /** Lets the given time pass with the activity on the display: a frame drawn, then the clock moved on as far as it went. */
    public void watch(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each round moves the looper by the real time just passed, so the app's clock keeps pace
        // with the wall clock.
        for (long now = System.currentTimeMillis(), then; now < end; now = then) {
            draw(activity);
            Thread.sleep(50);
            then = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(then - now));
        }
    }
}
