package com.tapsdk.tapad.log;

import android.util.Log;

/**
 * The SDK's log. Errors are always written; the level set at init is kept for the SDK's debug mode.
 */
public final class TapADLogger {
    private static final String TAG = "TapAD";

    /**
     * Volatile so that a level set on one thread is seen by the others.
     */
    public static volatile Level level = Level.INFO;

    public enum Level { DEBUG, INFO }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static void e(String msg) {
        // String.valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
