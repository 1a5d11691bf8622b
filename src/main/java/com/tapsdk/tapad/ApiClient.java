package com.tapsdk.tapad;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** An HTTP client of the SDK for one server: paths resolve against the base URL ("" takes full URLs). */
public final class ApiClient {

    public static class ApiClientBuilder {
        public String baseUrl;
        public OkHttpClient okHttpClient;
        public String userAgent;
    }

    public final String baseUrl;
    public final OkHttpClient okHttpClient;
    public final String userAgent;

    public ApiClient(ApiClientBuilder builder) {
        this.baseUrl = builder.baseUrl;
        this.okHttpClient = builder.okHttpClient;
        this.userAgent = builder.userAgent;
    }

    /** POSTs a protobuf body and returns the answer's body; an HTTP error status is an IOException. */
    public byte[] post(String path, byte[] body) throws IOException {
        // The strings are joined as they are and no slash is added, so the base and path must meet
        // with exactly one slash.
        Request.Builder request = new Request.Builder().url(baseUrl + path)
                .post(RequestBody.create(body, MediaTypes.PROTOBUF));
        // Without this header OkHttp sends its own default User-Agent.
        if (userAgent != null && !userAgent.isEmpty()) {
            request.header("User-Agent", userAgent);
        }
        // try-with-resources closes the response, and frees its connection, on the error path too.
        try (Response response = okHttpClient.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + path);
            }
            // The whole body is read into memory.
            return response.body().bytes();
        }
    }
}
