package com.tapsdk.tapad;

/**
 * The OAID client's init result, as OaidInitCallback hands it on: RequestOptions, whose value is the error code
 * when init failed.
 */
public final class OaidClient {

    public interface OaidListener {
        void onResult(RequestOptions options);
    }

    private OaidClient() {
    }

    /** The message is not kept: RequestOptions carries the code alone. */
    public static RequestOptions createError(int code, String message) {
        // Example: createError(3, any message) builds options whose value is 3, with nothing else
        // set.
        RequestOptions.Builder builder = new RequestOptions.Builder();
        builder.value = code;
        return builder.build();
    }
}
