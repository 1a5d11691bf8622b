package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Which ad downloaded a package, and when, by package name; the install broadcast ignores older records. */
public final class DownloadRecordStore {

    public static long expiryMillis = TimeUnit.DAYS.toMillis(1);

    private static final DownloadRecordStore INSTANCE = new DownloadRecordStore();

    public final Map<String, Record> records = new ConcurrentHashMap<>();

    public static DownloadRecordStore getInstance() {
        return INSTANCE;
    }

    public void remove(String packageName) {
        records.remove(packageName);
    }

    public static final class Record {
        public long timestamp;
        public AdTrackInfo adInfo;
    }
}
