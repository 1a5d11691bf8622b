package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The key of an ad's app download: task id, event key and the APK's file name. */
public final class DownloadKeyUtils {

    /** The MD5 of the download URL (of the package name when there is none), so it is file-name safe. */
    public static String key(AdInfo adInfo) {
        // appInfo must be non-null here.
        String source = adInfo.appInfo.downloadUrl;
        // An empty URL also falls back to the package name.
        if (source == null || source.isEmpty()) {
            source = adInfo.appInfo.packageName;
        }
        return DownloadUtils.generateFileName(source);
    }
}
