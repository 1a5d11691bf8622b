/*
 * Receives byte counts from the block downloaders of a multi-thread task and adds them to the
 * task's shared counter. At most every 200 ms, it recomputes the average speed since start and
 * reports the progress fraction to the task's listener. At most every 3 s, it saves a breakpoint.
 * Block errors only raise the task's failure count and are logged.
 */
package com.tapsdk.tapad;

import android.util.Log;

public final class DownloadProgressListener implements BlockDownloader.ProgressListener {

    public final MultiThreadDownloadTask task;

    public DownloadProgressListener(MultiThreadDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onBytesRead(long bytes) {
        task.downloadedBytes.addAndGet(bytes);

        long now = System.currentTimeMillis();
        if (now - task.sampleTime >= 200) {
            task.sampleTime = now;
            long elapsed = now - task.startTime;
            if (elapsed > 0) {
                // Speed is bytes since start per elapsed millisecond, times 1000; for example,
                // 500,000 bytes in 2,000 ms gives 250,000 B/s.
                task.lastUpdate = (task.downloadedBytes.get() - task.startBytes) * 1000L / elapsed;
            }
            if (task.listener != null) {
                float progress = task.contentLength > 0
                        ? (float) task.downloadedBytes.get() / task.contentLength
                        : 0;
                task.listener.onProgress(progress, task.downloadedBytes.get(), task.contentLength, task.lastUpdate);
            }
        }

        if (now - task.sampleBytes >= 3000) {
            task.sampleBytes = now;
            task.saveBreakpoint();
        }
    }

    @Override
    public void onBlockError(String error, int blockIndex, int errorCode) {
        task.failedBlocks.incrementAndGet();
        Log.e("MultiThreadDownloadTask", "Block " + blockIndex + " error: " + errorCode + " - " + error);
    }
}
