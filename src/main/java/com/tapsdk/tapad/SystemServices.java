package com.tapsdk.tapad;

import android.location.LocationManager;

/**
 * System services cached for the SDK.
 */
public final class SystemServices {
    /**
     * Volatile, so a value set on one thread is seen on others. Null until set.
     */
    public static volatile LocationManager locationManager;
}
