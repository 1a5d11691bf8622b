package com.tapsdk.tapad;

import android.content.Context;

/**
 * The event tracker's storage, bound to the application context.
 */
public final class EventStorage {
    public final Context context;

    public EventStorage(Context context) {
        // Holds the application context, so an activity passed in is not kept alive by the
        // storage.
        this.context = context.getApplicationContext();
    }
}
