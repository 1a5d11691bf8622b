/*
 * Keeps one process-wide adn_did value and builds the AdnDevice request message from it plus the
 * device ID that DeviceIdProvider returns. The value is cached in a volatile field after it is
 * first read from, or written to, a private SharedPreferences file. getInstance creates the single
 * instance lazily with double-checked locking. Reads and saves of the cached value share lock, so
 * a save and a first read do not interleave.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.TapAdReq;

/**
 * Manages the ADN device ID (adn_did) and builds AdnDevice protobuf.
 */
public final class AdnDeviceManager {

    /**
     * Volatile so that the unlocked first check in getInstance sees an instance another thread has
     * fully constructed.
     */
    public static volatile AdnDeviceManager instance;

    public final Context context;
    public volatile String adnDid;
    public final Object lock = new Object();

    public AdnDeviceManager(Context context) {
        // Holding the application context keeps the singleton from pinning an Activity; once the
        // instance exists, the context passed to later getInstance calls is ignored.
        this.context = context.getApplicationContext();
    }

    public static AdnDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdnDeviceManager.class) {
                if (instance == null) {
                    instance = new AdnDeviceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Build an AdnDevice protobuf with available device fields.
     * Returns null if context is unavailable or building fails.
     */
    public TapAdReq.AdnDevice buildAdnDevice() {
        Context context = this.context;
        if (context == null) {
            return null;
        }

        try {
            TapAdReq.AdnDevice.Builder builder = TapAdReq.AdnDevice.newBuilder();

            String adnDid = getAdnDid();
            // Empty ids are left unset rather than written as empty strings, so the built message
            // may carry neither field.
            if (!TextUtils.isEmpty(adnDid)) {
                builder.setAdnDid(adnDid);
            }

            String deviceId = DeviceIdProvider.getInstance(context).getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                builder.setDeviceId(deviceId);
            }

            return builder.build();
        } catch (Throwable e) {
            // Any failure, including one inside DeviceIdProvider, yields null rather than a partly
            // filled message.
            TapADLogger.e("AdnDeviceManager: Error building AdnDevice", e);
        }
        return null;
    }

    /**
     * Save adn_did to SharedPreferences.
     */
    public void saveAdnDid(String adnDid) {
        // Null or empty values are dropped, so a stored id is never overwritten with nothing.
        if (TextUtils.isEmpty(adnDid)) {
            return;
        }
        synchronized (lock) {
            Context context = this.context;
            if (context == null) {
                return;
            }
            try {
                context.getSharedPreferences("dirichlet_device_http_infos_cache", Context.MODE_PRIVATE)
                        .edit()
                        .putString("deviceInfo_adn_did", adnDid)
                        .apply();
                // apply() writes to disk asynchronously, so setting the field here lets getAdnDid
                // return the new value at once without waiting for the write.
                this.adnDid = adnDid;
            } catch (Throwable e) {
                TapADLogger.e("AdnDeviceManager: Error saving adn_did to SP", e);
            }
        }
    }

    /**
     * Read adn_did from SharedPreferences.
     */
    public String getAdnDid() {
        // Lock-free fast path. A stored empty string also counts as cached, so after one read that
        // finds nothing, later calls return "" without rereading preferences until saveAdnDid sets
        // a value.
        String cached = this.adnDid;
        if (cached != null) {
            return cached;
        }

        synchronized (lock) {
            // Rechecked under the lock because another thread may have filled the field while this
            // one waited.
            cached = this.adnDid;
            if (cached != null) {
                return cached;
            }
            Context context = this.context;
            if (context == null) {
                return "";
            }
            try {
                cached = context.getSharedPreferences("dirichlet_device_http_infos_cache", Context.MODE_PRIVATE)
                        .getString("deviceInfo_adn_did", "");
                this.adnDid = cached;
                return cached;
            } catch (Throwable e) {
                // On a read failure the field stays null, so the next call tries the preferences
                // again.
                TapADLogger.e("AdnDeviceManager: Error reading adn_did from SP", e);
                return "";
            }
        }
    }
}
