/*
 * Returns a random UUID as the device id, creating it on first request and storing it in private
 * shared preferences, so later calls and later process runs return the same value.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The device's id for ad requests: made once and kept in the SDK's device preferences. */
public final class DeviceIdProvider {

    private static volatile DeviceIdProvider instance;

    private final SharedPreferences preferences;

    private DeviceIdProvider(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("dirichlet_device_http_infos_cache", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used,
     * reduced to its application context.
     */
    public static DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceIdProvider.class) {
                if (instance == null) {
                    instance = new DeviceIdProvider(context);
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so two first-time callers cannot each generate and store a different id.
     */
    public synchronized String getDeviceId() {
        String id = preferences.getString("deviceInfo_device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("deviceInfo_device_id", id).apply();
        }
        return id;
    }
}
