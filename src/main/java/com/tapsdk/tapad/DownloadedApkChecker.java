package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

/** Whether an ad's APK is already downloaded in full, so it can be installed without downloading. */
public final class DownloadedApkChecker {

    public static boolean check(Context context, AdInfo adInfo) {
        // A null ad or null app info gives false before any file is looked up.
        return adInfo != null && adInfo.appInfo != null && ApkFileLocator.locate(context, adInfo).exists();
    }

    public static boolean isReadyToInstall(Context context, AdInfo adInfo) {
        // The same test as check.
        return check(context, adInfo);
    }
}
