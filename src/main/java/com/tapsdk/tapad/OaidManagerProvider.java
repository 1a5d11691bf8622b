package com.tapsdk.tapad;

import android.content.Context;

/**
 * The one OaidManager of the app, made on first use; null while no context was ever given.
 */
public final class OaidManagerProvider {
    private static volatile OaidManager manager;

    private OaidManagerProvider() {
    }

    public static OaidManager get(Context context) {
        // Double-checked locking: the volatile field lets later calls skip the lock. A null
        // context leaves the manager unmade, and this returns null.
        if (manager == null && context != null) {
            synchronized (OaidManagerProvider.class) {
                if (manager == null) {
                    manager = new OaidManager(context.getApplicationContext());
                }
            }
        }
        return manager;
    }
}
