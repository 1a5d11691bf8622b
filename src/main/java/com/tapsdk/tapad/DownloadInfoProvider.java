package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Finds the ad and ad type of a download task for its tracking events. */
public final class DownloadInfoProvider {
    public final Lookup lookup;
    /**
     * Concurrent set: ids may be added from any thread, and adding the same id twice keeps one.
     */
    public final Set<String> trackedIds = ConcurrentHashMap.newKeySet();

    public DownloadInfoProvider(Lookup lookup) {
        this.lookup = lookup;
    }

    public void track(String taskId) {
        trackedIds.add(taskId);
    }

    public interface Lookup {
        AdInfo getAdInfo(String taskId);

        AdType getAdType(String taskId);
    }
}
