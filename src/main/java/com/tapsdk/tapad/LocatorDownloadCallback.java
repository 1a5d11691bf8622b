/*
 * Turns each engine callback into one DownloadEvent, built from a Builder with a numeric state
 * code and this task's id, and posts it to the dispatcher singleton. The codes sent are 0
 * connected, 1 progress, 2 paused, 3 URL switched, 5 completed and 6 failed. No callback here
 * sends 4.
 */
package com.tapsdk.tapad;

import java.io.File;

/** Turns the engine's callbacks for one task into {@link DownloadEvent}s on {@link DownloadEventDispatcher}. */
public final class LocatorDownloadCallback implements FileDownloadTask.DownloadListener {
    public final String taskId;

    public LocatorDownloadCallback(String taskId) {
        this.taskId = taskId;
    }

    private void post(DownloadEvent.Builder builder) {
        DownloadEventDispatcher.getInstance().post(new DownloadEvent(builder));
    }

    @Override
    public void onConnected() {
        post(new DownloadEvent.Builder(0, taskId));
    }

    @Override
    public void onProgress(float percent, long downloaded, long total, long speed) {
        DownloadEvent.Builder builder = new DownloadEvent.Builder(1, taskId);
        // The cast truncates: percent 0.375 gives 37.5, stored as 37.
        builder.progress = (int) (percent * 100);
        builder.downloadedBytes = downloaded;
        builder.totalBytes = total;
        builder.speed = speed;
        post(builder);
    }

    @Override
    public void onPaused() {
        post(new DownloadEvent.Builder(2, taskId));
    }

    @Override
    public void onUrlSwitched(int next, int count) {
        // Only the state is posted: neither the next URL's index nor the URL count goes into the
        // event.
        post(new DownloadEvent.Builder(3, taskId));
    }

    @Override
    public void onCompleted(FileDownloadTask task, File file) {
        DownloadEvent.Builder builder = new DownloadEvent.Builder(5, taskId);
        builder.file = file;
        post(builder);
    }

    @Override
    public void onFailed(int code, String message) {
        // The engine's code and message go on as the event's error, with null as the third value.
        post(new DownloadEvent.Builder(6, taskId).setError(code, message, null));
    }
}
