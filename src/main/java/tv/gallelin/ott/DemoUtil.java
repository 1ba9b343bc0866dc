package tv.gallelin.ott;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;

/**
 * Session values shared by the app: the login token and the secret movie link parameters.
 */
public class DemoUtil {

    // Session token from the login reply, appended as ?token= to the API urls
    public static String TOKEN = null;

    // Parts of the login reply's "mkey" (KEY|HOURS|SYNC|IP), used to sign movie links
    public static String MOVIELINK_KEY = "";
    public static long MOVIELINK_HOURS = 0;
    public static long MOVIELINK_SYNC = 0;
    public static String MOVIELINK_IP = "";

    private static DownloadTracker downloadTracker;

    /**
     * Synchronized, so callers on different threads get one tracker, built on the first call. Only
     * the application context reaches the database provider, so the caller's activity is not kept
     * by the tracker.
     */
    public static synchronized DownloadTracker getDownloadTracker(Context context) {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(context.getApplicationContext())));
        }
        return downloadTracker;
    }
}
