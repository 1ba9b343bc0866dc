package tv.gallelin.ott.activities.login;

import okhttp3.OkHttpClient;

public class HttpClientUtils {

    // Built once with the same 40 s timeouts the app's requests use
    private static OkHttpClient client;

    /**
     * Calls after the first keep the client already built.
     */
    public static void initClient() {
        if (client == null) {
            client = OkHttpUtills.createHttpClient(40);
        }
    }
}
