package com.tapsdk.tapad;

import android.content.Context;

/**
 * The application context of the process, set once by TapAdImpl.init.
 */
public final class AppContextHolder {
    public static volatile Context context;

    public static void init(Context c) {
        // The application context is stored, so this static field never holds the caller's
        // activity.
        context = c.getApplicationContext();
    }
}
