/*
 * Keeps one record per package name of the ad that downloaded it: the time of the download plus
 * its request and track ids. add overwrites any earlier record for the same package, and remove
 * drops it.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Which ad downloaded a package, and when, by package name; the install broadcast ignores older records. */
public final class DownloadRecordStore {

    /**
     * One day, in milliseconds.
     */
    public static long expiryMillis = TimeUnit.DAYS.toMillis(1);

    private static final DownloadRecordStore INSTANCE = new DownloadRecordStore();

    public final Map<String, Record> records = new ConcurrentHashMap<>();

    public static DownloadRecordStore getInstance() {
        return INSTANCE;
    }

    /** Written when an ad's APK download completes. */
    public void add(AdInfo adInfo) {
        Record record = new Record();
        record.timestamp = System.currentTimeMillis();
        record.adInfo = new AdTrackInfo();
        // requestId is null when the ad has no trackBackData; appInfo must be non-null, since its
        // package name is the map key.
        record.adInfo.requestId = adInfo.trackBackData != null ? adInfo.trackBackData.requestId : null;
        record.adInfo.trackId = adInfo.trackId;
        records.put(adInfo.appInfo.packageName, record);
    }

    public void remove(String packageName) {
        records.remove(packageName);
    }

    public static final class Record {
        public long timestamp;
        public AdTrackInfo adInfo;
    }
}
