package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One app download of an ad: where its APK goes, its candidate URLs, the handlers of its events
 * (after-download steps, notification) and a watchdog that restarts a download that stalls.
 */
public final class ApkFileLocator {
    /** Set on use: the app's external files folder "tapad_apk" (internal when there is none). */
    public static String downloadDir;
    /**
     * The watchdog checks every 10 s, so three quiet checks in a row (about 30 s) restart the
     * download.
     */
    private static final long MONITOR_INTERVAL_MS = 10_000L;
    private static final int MONITOR_MAX_STALLS = 3;

    public final Context context;
    public final AdInfo adInfo;
    public final String taskKey;
    public final List<String> urls = new ArrayList<>();
    /**
     * Index into urls of the URL in use; only tryNextUrl moves it forward.
     */
    public int urlIndex;
    public volatile String downloadId;
    public volatile boolean paused;
    public volatile boolean started;
    /**
     * checkStall clears this on each check, so it stands for progress since the previous check.
     */
    public volatile boolean inProgress;
    public volatile int errorCount;
    public volatile boolean monitorStarted;
    public volatile boolean cancelIgnored;
    private final Runnable monitor = this::checkStall;

    public ApkFileLocator(Context context, AdInfo adInfo) {
        // The application context is kept so that an activity passed in is not held for the length
        // of the download.
        this.context = context.getApplicationContext();
        this.adInfo = adInfo;
        this.taskKey = DownloadKeyUtils.key(adInfo);
        urls.add(adInfo.appInfo.downloadUrl);
        // Called for its side effect: it sets downloadDir, which restart reads.
        dir(context);
    }

    /**
     * synchronized because it writes the shared downloadDir. The folder is only named here, not
     * created.
     */
    public static synchronized File dir(Context context) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "tapad_apk");
        downloadDir = dir.getAbsolutePath();
        return dir;
    }

    public static File locate(Context context, AdInfo adInfo) {
        // The file name is the task key, the same name restart gives the download.
        return new File(dir(context), DownloadKeyUtils.key(adInfo));
    }

    public void start() {
        DownloadEventDispatcher dispatcher = DownloadEventDispatcher.getInstance();
        // Both handlers are registered under the task key before the download starts, so its first
        // events reach them.
        dispatcher.register(taskKey, new DownloadStateHandler(this));
        dispatcher.register(taskKey, new DownloadNotificationAdapter(context, adInfo, taskKey));
        ApkNotificationReceiver.register(context);
        restart();
    }

    /** (Re)starts the download with the current URL; a partial file of the same key is continued. */
    public void restart() {
        ApkUrlInfo apkUrlInfo = getApkUrlInfo();
        DownloadRequest.Builder builder = new DownloadRequest.Builder().addUrl(apkUrlInfo.url);
        builder.fileName = taskKey;
        builder.directory = downloadDir;
        builder.resumable = true;
        builder.autoRetry = true;
        builder.resourceSize = adInfo.appInfo.apkSizeBytes;
        builder.headers = new java.util.HashMap<>();
        List<String> userAgents = new ArrayList<>();
        // The User-Agent is chosen for each URL, and header values are lists.
        userAgents.add(UserAgentProvider.Holder.INSTANCE.userAgentFor(apkUrlInfo.url));
        builder.headers.put("User-Agent", userAgents);
        DownloadEngine engine = DownloadEngine.getInstance(context);
        // remove() takes the old run out of the engine's maps and returns it, so it can be paused
        // below.
        MultiThreadDownloadTask job = engine.jobs.remove(taskKey);
        FileDownloadTask runner = engine.runners.remove(taskKey);
        // A run still going (a stalled one) stops before the new one takes over its files.
        if (job != null) {
            job.paused.set(true);
        }
        if (runner != null) {
            runner.paused.set(true);
        }
        // The id is the task key, so a restart replaces any run under the same key.
        downloadId = taskKey;
        engine.start(taskKey, new DownloadRequest(builder), dir(context));
    }

    public ApkUrlInfo getApkUrlInfo() {
        return urlIndex < urls.size() ? new ApkUrlInfo(urls.get(urlIndex)) : null;
    }

    /** Starts again with the next candidate URL; false when there is none. */
    public boolean tryNextUrl() {
        // urlIndex + 1 is the next candidate. With one URL (index 0) there is none.
        if (urlIndex + 1 >= urls.size()) {
            return false;
        }
        urlIndex++;
        restart();
        return true;
    }

    /** The file is there, not empty, and an APK of the ad's package. */
    public boolean verifyFile(File file) {
        return isApkOf(context, file, adInfo.appInfo.packageName);
    }

    public static boolean isApkOf(Context context, File file, String packageName) {
        if (file == null || !file.exists() || file.length() == 0) {
            return false;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        // A null or empty package name accepts any APK the package manager can read.
        return info != null && (packageName == null || packageName.isEmpty() || packageName.equals(info.packageName));
    }

    public void startMonitor() {
        // Removing first keeps a single check pending, however often this is called.
        WorkerHandler.getInstance().handler.removeCallbacks(monitor);
        WorkerHandler.getInstance().handler.postDelayed(monitor, MONITOR_INTERVAL_MS);
    }

    public void stopMonitor() {
        monitorStarted = false;
        WorkerHandler.getInstance().handler.removeCallbacks(monitor);
    }

    public void afterPause() {
        stopMonitor();
    }

    /** No progress for three checks in a row: the download is restarted from where it is. */
    private void checkStall() {
        // A paused download is not watched, and no further check is posted, so the watchdog ends
        // here.
        if (paused) {
            return;
        }
        // Any progress since the last check resets the stall count.
        if (inProgress) {
            inProgress = false;
            errorCount = 0;
        } else if (++errorCount >= MONITOR_MAX_STALLS) {
            errorCount = 0;
            restart();
        }
        // The check reposts itself, so it keeps running until stopMonitor or a pause.
        startMonitor();
    }
}
