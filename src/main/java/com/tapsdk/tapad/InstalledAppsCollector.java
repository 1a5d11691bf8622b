/*
 * Gathers the package names of non-system apps installed on the device. Collection depends on the
 * remote switch "device_info_collection_switch" and, above API 29, also on the QUERY_ALL_PACKAGES
 * grant. collectAsync runs collectPackages through MainThread.Task and passes the resulting list
 * to the callback. The shared singleton keeps the last list, the time of the last scan and the
 * flags, and addPackage appends to that same list. Scans and addPackage are serialized on the
 * instance monitor, while the atomic and volatile fields let readers see results without locking.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用户已安装应用信息采集器
 */
public final class InstalledAppsCollector {
    /**
     * Shared empty result for every path where collection is off, not allowed or fails; every such
     * return hands out this same instance, so callers should not add to it.
     */
    public static final ArrayList EMPTY = new ArrayList();

    /**
     * Set while a scan runs inside the lock and cleared in finally on every exit from the scan.
     */
    public final AtomicBoolean collecting = new AtomicBoolean(false);
    /**
     * Copy of the remote switch, read at the start of each collectPackages call; 0 disables
     * scanning, and only 1 lets the permission step set hasThirdPartyApps to true.
     */
    public volatile int collectionSwitch = 0;

    /**
     * Replaced by a fresh list after each scan rather than changed in place, so a list handed out
     * earlier keeps its contents; addPackage is the one path here that appends in place.
     */
    public volatile CopyOnWriteArrayList<String> installedPackageNames = new CopyOnWriteArrayList<>();
    /**
     * First set by the switch and permission check, then overwritten by a completed scan: true
     * only when a non-system package other than this app was found.
     */
    public final AtomicBoolean hasThirdPartyApps = new AtomicBoolean(false);
    /**
     * Records the allowCollect argument of the latest call; nothing in this class reads it back.
     */
    public final AtomicBoolean forceRefresh = new AtomicBoolean(false);
    /**
     * Becomes true after the first scan that finds third-party apps and is never reset here; from
     * then on, rescans are throttled.
     */
    public final AtomicBoolean fastRefresh = new AtomicBoolean(false);
    /**
     * Wall-clock milliseconds of the last completed scan, or -1 until one finishes.
     */
    public volatile long lastCollectTime = -1L;

    /**
     * Lazy holder: the singleton is created when INSTANCE is first touched.
     */
    public static final class Holder {
        public static final InstalledAppsCollector INSTANCE = new InstalledAppsCollector();
    }

    /**
     * Refreshes the switch and flags first. When allowCollect is true and the switch is nonzero,
     * it then scans installed packages and returns the new list, the cached list or EMPTY.
     */
    private List collectPackages(boolean allowCollect) {
        try {
            // A failed read leaves the previous switch value in place.
            collectionSwitch = (Integer) RemoteConfig.get("device_info_collection_switch", Integer.class, 0);
        } catch (Throwable error) {
        }

        forceRefresh.set(allowCollect);

        try {
            if (AppContextHolder.context != null) {
                Context context = AppContextHolder.context;
                String pkgName = context.getPackageName();
                int checkResult = context.getPackageManager().checkPermission("android.permission.QUERY_ALL_PACKAGES", pkgName);
                // Up to API 29 only the switch counts; above it, both the permission grant and
                // switch value 1 are required.
                if (Build.VERSION.SDK_INT <= 29) {
                    hasThirdPartyApps.set(collectionSwitch == 1);
                } else {
                    hasThirdPartyApps.set(checkResult == PackageManager.PERMISSION_GRANTED && collectionSwitch == 1);
                }
            }
        } catch (Exception e) {
            hasThirdPartyApps.set(false);
        }

        // The flag update above runs even when collection is not allowed, so a call with false
        // refreshes hasThirdPartyApps without scanning.
        if (!allowCollect) {
            return EMPTY;
        }

        synchronized (this) {
            try {
                if (collectionSwitch == 0) {
                    return EMPTY;
                } else if (collecting.get()) {
                    return installedPackageNames != null ? installedPackageNames : EMPTY;
                } else {
                    collecting.set(true);

                    try {
                        // 已采集到第三方应用后放宽刷新间隔
                        long requiredInterval = fastRefresh.get() ? 300000L : 5000L;
                        // Until third-party apps have been found, every call rescans; after that,
                        // a rescan happens only once 300000 ms (five minutes) have passed since
                        // lastCollectTime. For example, with the last scan at 1,000,000 ms, a call
                        // at 1,200,000 ms is 200,000 ms later and returns the cached list.
                        if (!fastRefresh.get() || lastCollectTime == -1L || System.currentTimeMillis() - lastCollectTime >= requiredInterval) {
                            Context context = AppContextHolder.context;
                            LocationManager locationManager = SystemServices.locationManager;
                            List installedPackages = null;

                            if (context != null) {
                                try {
                                    // A throwing PackageManager is treated the same as an empty
                                    // result.
                                    installedPackages = context.getPackageManager().getInstalledPackages(5);
                                } catch (Throwable exception) {
                                    installedPackages = null;
                                }
                            }

                            // A null or empty package list clears the flag and returns EMPTY
                            // without updating lastCollectTime or the cached list.
                            if (installedPackages != null && !installedPackages.isEmpty()) {
                                HashSet uniquePkgNames = new HashSet();
                                Iterator iterator = installedPackages.iterator();

                                // The nested loops walk the iterator and skip null entries in the
                                // do-while; the only way out is the return once the iterator is
                                // exhausted.
                                while (true) {
                                    while (true) {
                                        PackageInfo packageInfo;
                                        do {
                                            if (!iterator.hasNext()) {
                                                if (!uniquePkgNames.isEmpty()) {
                                                    String contextPkgName = null;
                                                    if (AppContextHolder.context != null) {
                                                        contextPkgName = AppContextHolder.context.getPackageName();
                                                    }

                                                    // A set that holds only this app's own package
                                                    // counts as no third-party apps, so the cached list
                                                    // is emptied and fastRefresh is left unchanged.
                                                    if (uniquePkgNames.size() == 1 && contextPkgName != null) {
                                                        String onePkgName = (String)uniquePkgNames.iterator().next();
                                                        hasThirdPartyApps.set(!contextPkgName.equals(onePkgName));
                                                    } else {
                                                        hasThirdPartyApps.set(true);
                                                    }

                                                    if (hasThirdPartyApps.get()) {
                                                        installedPackageNames = new java.util.concurrent.CopyOnWriteArrayList(uniquePkgNames);
                                                        fastRefresh.set(true);
                                                    } else {
                                                        installedPackageNames = new java.util.concurrent.CopyOnWriteArrayList();
                                                    }
                                                } else {
                                                    hasThirdPartyApps.set(false);
                                                    installedPackageNames = new java.util.concurrent.CopyOnWriteArrayList();
                                                }

                                                // Stamped for every scan that reaches the end of the
                                                // package list, whether or not third-party apps were
                                                // found.
                                                lastCollectTime = System.currentTimeMillis();
                                                return installedPackageNames != null ? installedPackageNames : EMPTY;
                                            }

                                            packageInfo = (PackageInfo)iterator.next();
                                        } while(packageInfo == null);

                                        ApplicationInfo pkgAppInfo = packageInfo.applicationInfo;
                                        // 跳过系统应用
                                        if (pkgAppInfo != null && (pkgAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                            uniquePkgNames.add(packageInfo.packageName);
                                        }
                                    }
                                }
                            } else {
                                hasThirdPartyApps.set(false);
                                return EMPTY;
                            }
                        } else {
                            return installedPackageNames != null ? installedPackageNames : EMPTY;
                        }
                    } finally {
                        // Runs on every return inside this try, including the early return of the
                        // cached list.
                        collecting.set(false);
                    }
                }
            } catch (Exception e) {
                // Any exception during the scan clears the flag and yields EMPTY, leaving the
                // cached list as it was.
                hasThirdPartyApps.set(false);
                collecting.set(false);
                return EMPTY;
            }
        }
    }

    /**
     * Adds a name from outside a scan, ignoring null, blank and already-present names; a later
     * scan replaces the whole list and can drop it.
     */
    public final synchronized void addPackage(String pkgName) {
        if (installedPackageNames == null) {
            installedPackageNames = new java.util.concurrent.CopyOnWriteArrayList();
        }

        if (pkgName != null && !pkgName.trim().isEmpty() && !installedPackageNames.contains(pkgName)) {
            installedPackageNames.add(pkgName);
        }
    }

    /**
     * Runs collectPackages off the caller's path through MainThread.Task; the result reaches the
     * callback as MainThread delivers it.
     */
    public final void collectAsync(final boolean allowCollect, MainThread.TaskCallback callback) {
        Callable task = () -> collectPackages(allowCollect);
        (new MainThread.Task(task)).execute(MainThread.executor, callback);
    }
}
