package com.tapsdk.tapad;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client of the SDK; the API clients are built from it and the trackers send
 * through it.
 */
public final class HttpClientProvider {
    private static final HttpClientProvider INSTANCE = new HttpClientProvider();

    /**
     * 10 s to connect and 15 s per read or write; these apply to every call through this client.
     */
    public final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    public static HttpClientProvider getInstance() {
        return INSTANCE;
    }
}
