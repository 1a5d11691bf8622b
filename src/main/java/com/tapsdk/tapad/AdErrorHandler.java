package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import java.io.IOException;

/** Turns a failed load into the listener's onError(code, message), on the main thread. */
public final class AdErrorHandler {

    /** A failure of a known kind, such as the server's answer without ads. */
    public static final class AdException extends Exception {
        public final AdErrorType type;

        public AdException(AdErrorType type) {
            super(type.description);
            this.type = type;
        }
    }

    private AdErrorHandler() {
    }

    /** AdException keeps its kind, an I/O failure is NETWORK_ERROR, anything else LOAD_FAILED. */
    private static AdErrorType typeOf(Exception e) {
        if (e instanceof AdException) {
            return ((AdException) e).type;
        }
        return e instanceof IOException ? AdErrorType.NETWORK_ERROR : AdErrorType.LOAD_FAILED;
    }

    public static void handle(Exception e, TapAdNative.ErrorListener listener, long spaceId, AdType adType) {
        AdErrorType type = typeOf(e);
        // An AdException always carries its type's description as its message; other exceptions
        // without a message fall back to it.
        String message = e.getMessage() != null ? e.getMessage() : type.description;
        // Logged even when there is no listener.
        TapADLogger.e(adType + " load failed: space " + spaceId + " " + type, e);
        if (listener != null) {
            // The listener receives type.code, e.g. 103002 for an answer without ads.
            MainThread.post(() -> listener.onError(type.code, message));
        }
    }
}
