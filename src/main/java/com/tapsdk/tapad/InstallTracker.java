/*
 * Tracks installs of apps that an ad led the user to install, and reports each one once the
 * package is seen installed. recordInstall keeps one PendingEntry per package in pendingInstalls,
 * writes the newest one to SharedPreferences and registers a package receiver. onPackageLaunched,
 * called directly or from PollTask, claims the entry through its installed flag, clears the
 * matching stored record, reports, posts an AppInstalledEvent and unregisters the receiver when
 * nothing is left. loadPersisted covers a restart: it rebuilds a PendingInstall from the stored
 * JSON and reports it as "restart_detection" if the package is now installed.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.tapsdk.tapad.log.TapADLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 应用安装检测管理器。
 *
 * <p>记录广告引导安装的应用，在检测到应用已安装后上报安装结果。</p>
 *
 */
public final class InstallTracker {
    /** 过期时间：24小时 */
    public static final long ONE_DAY_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * Set lazily by getInstance; volatile is what lets the unlocked first check there see a fully
     * built object.
     */
    public static volatile InstallTracker instance;

    /** 持久化 SharedPreferences 名 */
    private static final String PREF_NAME = "tapad_pending_install";
    /**
     * There is one key, so only one pending install is stored at a time; each recordInstall
     * overwrites it, and after a restart only the most recently recorded install can be detected.
     */
    private static final String KEY_PENDING_INSTALL = "pending_install_info";
    
    public static InstallTracker getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from each building an instance.
        if (instance == null) {
            synchronized (InstallTracker.class) {
                if (instance == null) {
                    instance = new InstallTracker();
                }
            }
        }

        return instance;
    }

    /**
     * Keyed by package name. recordInstall writes it, onPackageLaunched claims and removes
     * entries, and PollTask reads through its own entry reference; a ConcurrentHashMap allows
     * removal during the expiry loop's iteration.
     */
    public final ConcurrentHashMap<String, PendingEntry> pendingInstalls = new ConcurrentHashMap<>();

    public static void checkOnInit(Context context) {
        // Runs loadPersisted later through MainThread.post; exceptions are logged so that a bad
        // stored record never propagates out of the posted task.
        MainThread.post(() -> {
            try {
                loadPersisted(context);
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("InstallTracker: checkOnInit failed: "));
            }
        });
    }

    /**
     * 从 SharedPreferences 读取待检测安装信息并执行检测
     */
    public static void loadPersisted(Context context) {
        // Two stored layouts are read: with a "ctx" object, as recordInstall writes it, fields
        // come from DownloadSource.fromJson; otherwise the flat keys pkg, rid, tid and adt are
        // used. A missing "st" gives 0, which the age check below treats as expired, and a missing
        // "ts" gives "unknown".
        PendingInstall pending = null;
        // SharedPreferences are opened through AppContextHolder.context, while the install check
        // further down uses the context argument.
        Context ctx = AppContextHolder.context;
        if (ctx != null) {
            try {
                SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                String json = prefs.getString(KEY_PENDING_INSTALL, null);
                if (json != null && !json.isEmpty()) {
                    JSONObject obj = new JSONObject(json);
                    JSONObject ctxObj = obj.optJSONObject("ctx");
                    if (ctxObj != null) {
                        DownloadSource ds = DownloadSource.fromJson(ctxObj);
                        if (ds != null) {
                            pending = new PendingInstall(
                                    ds.packageName,
                                    ds.requestId,
                                    ds.trackId,
                                    ds.adType,
                                    obj.optLong("st", 0),
                                    obj.optString("ts", "unknown"),
                                    ds);
                        }
                    } else {
                        String pkgName = obj.optString("pkg", null);
                        if (pkgName != null && !pkgName.isEmpty()) {
                            AdType at = null;
                            String atStr = obj.optString("adt", null);
                            if (atStr != null) {
                                try {
                                    // An unknown adt name leaves the type null; the reports below
                                    // then fall back to InterstitialAd.
                                    at = AdType.valueOf(atStr);
                                } catch (IllegalArgumentException ignored) {
                                }
                            }
                            pending = new PendingInstall(
                                    pkgName,
                                    obj.optString("rid", null),
                                    obj.optString("tid", null),
                                    at,
                                    obj.optLong("st", 0),
                                    obj.optString("ts", "unknown"),
                                    null);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("InstallTracker: loadPersisted failed: "));
            }
        }

        // Reached with null when nothing is stored, the JSON fails to parse, or no package name
        // was found; there is then nothing to check.
        if (pending == null) return;

        // Example: a record made 25 hours ago gives 90,000,000 ms, more than 86,400,000, so it is
        // deleted without any report.
        if (System.currentTimeMillis() - pending.startTime > ONE_DAY_MS) {
            ctx = AppContextHolder.context;
            if (ctx != null) {
                ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().remove(KEY_PENDING_INSTALL).apply();
            }
            return;
        }

        // 先验证安装是否成功：若包未安装，不上报任何成功事件，直接结束
        if (!AppInstallUtils.isInstalled(context, pending.packageName)) {
            // The record stays stored, so a later startup checks again until it expires.
            return;
        }

        // 包已安装，上报成功并发送安装事件
        try {
            // 用完后从持久化存储中移除，避免重复上报
            ctx = AppContextHolder.context;
            // Removed before reporting, so a failure in the reporting below does not leave a
            // record that would be reported again on the next startup.
            if (ctx != null) {
                ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().remove(KEY_PENDING_INSTALL).apply();
            }

            if (pending.context != null && pending.context.trackingUrls != null
                    && !pending.context.trackingUrls.isEmpty()) {
                MonitorReporter.trackEventsWithFilter(pending.context.trackingUrls, null, pending.context.headers);
            }

            long installDuration = System.currentTimeMillis() - pending.startTime;
            // The full report needs a DownloadSource with a requestId; otherwise the id-only
            // overload is used if either id exists, and with neither there is no install report,
            // though the event below is still tracked.
            if (pending.context != null && pending.context.requestId != null) {
                InstallReporter.report(
                        installDuration,
                        pending.adType != null ? pending.adType : AdType.InterstitialAd,
                        pending.context,
                        pending.packageName,
                        "restart_detection",
                        pending.triggerSource,
                        false);
            } else if (pending.requestId != null || pending.trackId != null) {
                InstallReporter.report(
                        pending.requestId,
                        pending.trackId,
                        pending.packageName,
                        installDuration,
                        "restart_detection",
                        pending.triggerSource);
            }

            // Duration uses wall-clock time across restarts, so a clock change can make it zero or
            // negative; then it is left out.
            Long tiLong = installDuration > 0 ? Long.valueOf(installDuration) : null;
            // Failures in track are caught here, so they do not reach the outer catch.
            EventTracker tracker = EventTracker.getInstance();
            if (tracker.enabled) {
                try {
                    tracker.track("ef172820",
                            new EventBuilder().param(pending.requestId, "request_id").param(pending.trackId, "track_id")
                                    .param(pending.packageName, "package_name").param(tiLong, "time_since_install")
                                    .extras(null).build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking app_first_launch", e);
                }
            }
        } catch (Exception e) {
            TapADLogger.e("InstallTracker: reportRestartDetectionSuccess failed: " + e.getMessage());
        } finally {
            // Posted whenever an unexpired record's package is installed, even if the reporting
            // above failed.
            InstallEventBus.registry.post(new AppInstalledEvent(pending.packageName));
        }
    }

    /**
     * 记录一次安装，以便后续启动检测。
     */
    public void recordInstall(long fileSize,
                       AdType adType,
                       DownloadSource source,
                       String packageName,
                       boolean verified) {
        // 清理过期条目
        Iterator<Map.Entry<String, PendingEntry>> it = pendingInstalls.entrySet().iterator();
        // Expiry sweep on each call: entries older than ONE_DAY_MS are removed whether or not they
        // were ever installed.
        while (it.hasNext()) {
            Map.Entry<String, PendingEntry> entry = it.next();
            if (System.currentTimeMillis() - entry.getValue().startTime > ONE_DAY_MS) {
                pendingInstalls.remove(entry.getKey());
            }
        }

        // 将同一包名的旧条目（如有）标记为已处理
        PendingEntry oldEntry = pendingInstalls.get(packageName);
        if (oldEntry != null) {
            // Marking the older entry claimed makes a PollTask still holding it stop on its next
            // run, and makes later onPackageLaunched calls ignore it; compareAndSet leaves an
            // entry that is already claimed as it is.
            oldEntry.installed.compareAndSet(false, true);
        }

        // 存储新的待检测条目
        PendingEntry entry = new PendingEntry(packageName, source, adType, System.currentTimeMillis(), fileSize, verified);
        // Replaces any older entry, so onPackageLaunched reports with the newest source and start
        // times.
        pendingInstalls.put(packageName, entry);

        // 持久化到 SharedPreferences，以便应用重启后仍能检测是否真实安装成功
        Context ctx = AppContextHolder.context;
        if (ctx != null) {
            try {
                // Only st, ts and ctx are written; without a DownloadSource there is no package
                // name in the record, and loadPersisted skips it.
                JSONObject obj = new JSONObject();
                obj.put("st", entry.startTime);
                obj.put("ts", entry.triggerSource);
                if (entry.context != null) {
                    obj.put("ctx", entry.context.toJson());
                }
                ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(KEY_PENDING_INSTALL, obj.toString()).apply();
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("InstallTracker: persist failed: "));
            }
        }
        // 注册包安装接收器
        AppLifecycleTracker.getInstance().registerPackageInstallReceiver();
    }

    /**
     * 检测到包已安装时调用，进行匹配上报。
     */
    public void onPackageLaunched(String packageName) {
        // The compareAndSet makes handling one-shot: the first caller to flip installed reports,
        // and any later call for the same entry returns here.
        PendingEntry entry = pendingInstalls.get(packageName);
        if (entry == null) return;
        if (!entry.installed.compareAndSet(false, true)) return;
        pendingInstalls.remove(packageName);

        final String pkg = entry.packageName;

        // 清除持久化记录
        Context ctx = AppContextHolder.context;
        if (ctx != null) {
            try {
                // The stored record may already belong to a later recordInstall for another
                // package, so it is cleared only when its package, read from ctx.pkg or else the
                // top-level pkg, matches; errors are ignored and the reporting below still runs.
                String json = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_PENDING_INSTALL, null);
                if (json != null) {
                    JSONObject obj = new JSONObject(json);
                    String persistedPkg = null;
                    JSONObject ctxObj = obj.optJSONObject("ctx");
                    if (ctxObj != null) {
                        persistedPkg = ctxObj.optString("pkg", null);
                    }
                    if (persistedPkg == null) {
                        persistedPkg = obj.optString("pkg", null);
                    }
                    if (pkg.equals(persistedPkg)) {
                        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                                .edit().remove(KEY_PENDING_INSTALL).apply();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (entry.context != null && entry.context.trackingUrls != null
                && !entry.context.trackingUrls.isEmpty()) {
            MonitorReporter.trackEventsWithFilter(entry.context.trackingUrls, null, entry.context.headers);
        }

        DownloadSource ctxEntry = entry.context;
        long startMs = entry.startElapsedMs;

        // Uses elapsedRealtime, unlike the restart path, so wall-clock changes do not affect it;
        // example: recorded at 1,000,000 ms and handled at 1,045,000 ms gives 45,000 ms.
        long duration = SystemClock.elapsedRealtime() - startMs;
        if (ctxEntry != null && ctxEntry.requestId != null) {
            InstallReporter.report(
                    duration,
                    entry.adType != null ? entry.adType : AdType.InterstitialAd,
                    ctxEntry,
                    entry.packageName,
                    "intent",
                    entry.triggerSource,
                    entry.verified);
        } else {
            // In this branch the requestId is null whenever ctxEntry is set, so only a trackId can
            // lead to the id-only report.
            String reqId = ctxEntry != null ? ctxEntry.requestId : null;
            String trackId = ctxEntry != null ? ctxEntry.trackId : null;
            if (reqId != null || trackId != null) {
                InstallReporter.report(reqId, trackId, entry.packageName, duration, "intent", entry.triggerSource);
            }
        }

        // 追踪应用首次启动
        try {
            Long installDuration = null;
            // Recomputed for the event; a non-positive value is sent as null.
            long calculated = SystemClock.elapsedRealtime() - startMs;
            if (calculated > 0) {
                installDuration = Long.valueOf(calculated);
            }

            EventTracker tracker = EventTracker.getInstance();
            String reqId = ctxEntry != null ? ctxEntry.requestId : null;
            String trackId = ctxEntry != null ? ctxEntry.trackId : null;
            if (tracker.enabled) {
                try {
                    tracker.track("ef172820",
                            new EventBuilder().param(reqId, "request_id").param(trackId, "track_id")
                                    .param(entry.packageName, "package_name").param(installDuration, "time_since_install")
                                    .extras(null).build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking app_first_launch", e);
                }
            }
        } catch (Throwable t) {
        }

        // Posted after the reports, even if the event tracking above failed.
        InstallEventBus.registry.post(new AppInstalledEvent(packageName));

        // 若无其他待检测条目，注销包安装接收器
        boolean hasPending = false;
        for (PendingEntry pendingEntry : pendingInstalls.values()) {
            // Claimed and expired entries do not count, so only a live unclaimed entry keeps the
            // receiver registered.
            if (!pendingEntry.installed.get() && System.currentTimeMillis() - pendingEntry.startTime <= ONE_DAY_MS) {
                hasPending = true;
                break;
            }
        }
        if (!hasPending) {
            AppLifecycleTracker tracker = AppLifecycleTracker.getInstance();
            Context appContext = AppContextHolder.context;
            // compareAndSet lets only one caller unregister; the pending timeout task is removed
            // first so it does not run after the receiver is gone.
            if (appContext != null && tracker.packageReceiverRegistered.compareAndSet(true, false)) {
                Runnable pendingRunnable = tracker.packageReceiverTimeoutTask;
                if (pendingRunnable != null) {
                    tracker.mainHandler.removeCallbacks(pendingRunnable);
                    tracker.packageReceiverTimeoutTask = null;
                }
                try {
                    AppLifecycleTracker.PackageInstallReceiver receiver = tracker.packageInstallReceiver;
                    if (receiver != null) {
                        appContext.unregisterReceiver(receiver);
                        tracker.packageInstallReceiver = null;
                    }
                } catch (Exception e) {
                    TapADLogger.e("LifecycleEnvTracker: Error unregistering package install receiver", e);
                }
            }
        }
    }

    /**
     * 轮询检测包是否已安装；次数耗尽后上报安装结果不确定。
     */
    public final class PollTask implements Runnable {
        public final Handler handler;
        public final String packageName;
        public final PendingEntry entry;
        public final int maxAttempts;
        public final long pollIntervalMs;
        /**
         * Counts runs that got past the claimed and context checks; compared against maxAttempts
         * below.
         */
        public int pollAttempts = 0;

        public PollTask(Handler handler, String packageName, PendingEntry entry, int maxAttempts, long pollIntervalMs) {
            this.handler = handler;
            this.packageName = packageName;
            this.entry = entry;
            this.maxAttempts = maxAttempts;
            this.pollIntervalMs = pollIntervalMs;
        }

        @Override
        public void run() {
            // Stops without rescheduling once the entry is claimed, whether by onPackageLaunched
            // or by a newer recordInstall for the same package; a missing context also stops
            // polling without a report.
            if (entry.installed.get()) return;
            Context ctx = AppContextHolder.context;
            if (ctx == null) return;

            pollAttempts++;
            if (AppInstallUtils.isInstalled(ctx, packageName)) {
                // onPackageLaunched looks the package up by name, so if a newer entry replaced
                // this one, it is the newer entry that gets reported.
                InstallTracker.this.onPackageLaunched(packageName);
                return;
            }

            if (pollAttempts >= maxAttempts) {
                // 轮询次数耗尽，上报安装结果不确定
                long verifyDuration = pollAttempts * pollIntervalMs;
                HashMap<String, Object> detail = new HashMap<>();
                detail.put("poll_attempts", pollAttempts);
                detail.put("poll_interval_ms", pollIntervalMs);
                detail.put("file_size", entry.fileSize);
                detail.put("trigger_source", entry.triggerSource);
                EventTracker tracker = EventTracker.getInstance();
                String requestId = entry.context != null ? entry.context.requestId : null;
                String trackId = entry.context != null ? entry.context.trackId : null;
                if (tracker.enabled) {
                    try {
                        tracker.track("709f475f",
                                new EventBuilder().requestId(requestId).trackId(trackId).adType(entry.adType)
                                        .param(packageName, "package_name").param(Long.valueOf(verifyDuration), "verify_duration_ms")
                                        .param("intent", "install_method").extras(detail).build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking install_uncertain", e);
                    }
                }
            } else {
                // Reschedules itself; the timing of the first run is set by whoever first posts
                // the task.
                handler.postDelayed(this, pollIntervalMs);
            }
        }
    }

    /**
     * 内存中的待检测安装条目；installed 为 true 表示已处理。
     */
    public static final class PendingEntry {
        public final String packageName;
        public final DownloadSource context;
        public final AdType adType;
        /** 记录时间（System.currentTimeMillis），用于过期判断 */
        public final long startTime;
        /** 记录时的 SystemClock.elapsedRealtime，用于计算安装耗时 */
        public final long startElapsedMs;
        /**
         * Claim flag: set once, by onPackageLaunched or when recordInstall replaces the entry;
         * after that the entry is never reported.
         */
        public final AtomicBoolean installed = new AtomicBoolean(false);
        public final long fileSize;
        public final String triggerSource;
        public final boolean verified;

        public PendingEntry(String packageName, DownloadSource context, AdType adType, long startTime, long fileSize, boolean verified) {
            this.packageName = packageName;
            this.context = context;
            this.adType = adType;
            this.startTime = startTime;
            this.fileSize = fileSize;
            // Always "video_page", whatever the caller.
            this.triggerSource = "video_page";
            this.verified = verified;
            // Captured here, while startTime is the wall-clock value the caller passes; only this
            // value is used for the install duration in onPackageLaunched.
            this.startElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Snapshot that loadPersisted rebuilds from SharedPreferences; context is null for flat-layout
     * records, so only their ids can be reported.
     */
    public static final class PendingInstall {
        public final String packageName;
        public final String requestId;
        public final String trackId;
        public final AdType adType;
        public final long startTime;
        public final String triggerSource;
        public final DownloadSource context;

        public PendingInstall(
            String packageName,
            String requestId,
            String trackId,
            AdType adType,
            long startTime,
            String triggerSource,
            DownloadSource context) {
            this.packageName = packageName;
            this.requestId = requestId;
            this.trackId = trackId;
            this.adType = adType;
            this.startTime = startTime;
            this.triggerSource = triggerSource;
            this.context = context;
        }
    }
}
