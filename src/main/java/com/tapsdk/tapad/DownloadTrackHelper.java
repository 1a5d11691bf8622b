/*
 * Builds the shared pieces of download tracking events from an ad's app info.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/** The parts that every download tracking event carries. */
public final class DownloadTrackHelper {

    /**
     * The other helpers read appInfo without null checks, so callers check this first.
     */
    public static boolean isTrackable(AdInfo adInfo) {
        return adInfo != null && adInfo.trackBackData != null && adInfo.appInfo != null;
    }

    public static HashMap<String, Object> baseParams(AdInfo adInfo) {
        // A new map on each call, so callers can add event-specific keys.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_name", adInfo.appInfo.appName);
        params.put("download_url", adInfo.appInfo.downloadUrl);
        return params;
    }

    public static Object appSize(AdInfo adInfo) {
        return adInfo.appInfo.apkSizeBytes;
    }

    public static String packageName(AdInfo adInfo) {
        return adInfo.appInfo.packageName;
    }
}
