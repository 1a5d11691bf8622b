/*
 * Starts the system installer for a downloaded APK. The file is turned into a content URI, the
 * install is registered with InstallTracker, and only then is an ACTION_VIEW intent launched. The
 * instance method and the static AdInfo method both build a DownloadSource and end in the same
 * static method. A false result means either that no URI could be made or that the installer could
 * not be started.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/** Hands a downloaded APK to the system installer through the FileProvider, and records the install for tracking. */
public final class AdFileInstaller {
    public final Context context;
    public final File apk;
    public final AdInfo adInfo;
    public final AdType adType;

    public AdFileInstaller(Context context, File apk, AdInfo adInfo, AdType adType) {
        this.context = context;
        this.apk = apk;
        this.adInfo = adInfo;
        this.adType = adType;
    }

    public boolean install() {
        return install(context, apk, DownloadSource.from(adInfo, adType));
    }

    public static boolean install(Context context, File apk, AdInfo adInfo) {
        return install(context, apk, DownloadSource.from(adInfo, null));
    }

    public static boolean install(Context context, File apk, DownloadSource source) {
        Uri uri = FileUriUtil.getFileUri(context, apk);
        // When there is no URI the method stops here, before anything has been recorded.
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK allows the start from a
        // context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Recorded first, so the install is watched for before the installer can finish it.
        InstallTracker.getInstance().recordInstall(apk.length(), source.adType, source, source.packageName,
                ApkFileLocator.isApkOf(context, apk, source.packageName));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("AdFileInstaller: Failed to start the installer: "));
            return false;
        }
        return true;
    }
}
