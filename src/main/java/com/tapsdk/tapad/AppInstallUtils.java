/*
 * Checks through PackageManager whether a package is installed, optionally recording it with the
 * installed-apps collector, and starts a package's launcher activity. isInstalled and launchApp
 * turn any failure into false rather than throwing.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class AppInstallUtils {

    public static boolean isInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            android.content.pm.PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            return pi != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Unlike isInstalled, this has no null or empty guard and catches only NameNotFoundException.
     * A found package is also added to the InstalledAppsCollector singleton as a side effect.
     */
    public static boolean isInstalledAndTracked(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            InstalledAppsCollector.Holder.INSTANCE.addPackage(packageName);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * 启动指定包的应用
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 是否成功启动
     */
    public static boolean launchApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity, so that case reports false without starting anything.
            if (intent == null) {
                return false;
            }
            // The intent is started from the context that ActivityExclusions resolves from the
            // given one. An exception thrown there also yields false.
            ActivityExclusions.resolveStartContext(context).startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
