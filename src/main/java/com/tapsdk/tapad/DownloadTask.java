package com.tapsdk.tapad;

import android.os.SystemClock;

import com.tapsdk.tapad.model.entities.AdInfo;

/** One app download as {@link DownloadManager} keeps it: its ad, state, progress and running time. */
public final class DownloadTask {
    public final AdType adType;
    public final AdInfo info;
    public final String taskId;
    /**
     * Starts IDLE, with progress 0 and no run time.
     */
    public DownloadManager.DownloadState state = DownloadManager.DownloadState.IDLE;
    public int progress;
    /** When the current run started (elapsed realtime), -1 while not running. */
    public long startTime = -1L;
    /** Running time of the finished runs. */
    public long finishTime;
    public ApkFileLocator locator;

    public DownloadTask(AdType adType, AdInfo info, String taskId) {
        this.adType = adType;
        this.info = info;
        this.taskId = taskId;
    }

    /** Ends the current run: its time is added to {@link #finishTime}. */
    public void release() {
        // A second release without a new start adds nothing.
        if (startTime >= 0) {
            // Elapsed realtime, so clock changes do not skew it; e.g. started at 5000 and released
            // at 12000 adds 7000 ms.
            finishTime += SystemClock.elapsedRealtime() - startTime;
            startTime = -1L;
        }
    }
}
