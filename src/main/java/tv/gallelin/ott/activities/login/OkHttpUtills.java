/*
 * Builds an OkHttp client whose connect, write and read timeouts all equal the given number of
 * seconds. It retries failed connections, follows redirects and keeps no response cache.
 */
package tv.gallelin.ott.activities.login;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpUtills {
    public static OkHttpClient createHttpClient(long _timeout) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(_timeout, TimeUnit.SECONDS)
                .writeTimeout(_timeout, TimeUnit.SECONDS)
                .readTimeout(_timeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .cache(null);

        return builder.build();
    }
}
