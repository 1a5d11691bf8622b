/*
 * Starts, cancels and checks file downloads through DownloadService. startDownload builds a
 * resumable DownloadTask with notifications enabled from the request and config, optionally relays
 * manager events to a callback, and then posts the start to the main thread. It returns the task
 * id used to register the listener and to start the task. Cancel and lookup take a URL and do
 * nothing or return false when the context or URL is null.
 */
package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;

public final class WebDownloadHelper {
    public static String startDownload(Context context, DownloadRequest request, DownloadConfig config, DownloadCallback callback) {
        // The id depends only on the URL list's hashCode, so a request for the same URLs produces
        // the same id.
        String taskId = "web_download_" + request.urls.hashCode();

        DownloadTask.Builder builder = new DownloadTask.Builder().urls(request.urls);
        builder.fileName = request.fileName;
        builder.targetDirectory = config.directory;
        builder.resumable = true;
        builder.enableNotification = true;
        // This check runs after the builder is filled and before the task is built, so an empty
        // URL list throws before any listener is registered.
        if (builder.urlList.isEmpty()) {
            throw new IllegalArgumentException("At least one URL is required");
        }
        DownloadTask task = new DownloadTask(builder);

        if (callback != null) {
            DownloadManager.getInstance().addListener(taskId, (DownloadEvent event) -> {
                // Mapped codes 0, 1, 5, 7 and 8 drive start, progress, finish, failure and pause.
                // Any other code is ignored, and every callback runs on the main thread.
                switch (DownloadStatusMapper.mapStatus(event.state)) {
                    case 0:
                        MainThread.post(callback::onStart);
                        break;
                    case 1:
                        // The event field is copied into a local so that the posted lambda
                        // captures the value from this event.
                        int progress = event.progress;
                        MainThread.post(() -> callback.onProgress(progress));
                        break;
                    case 5:
                        File file = event.file;
                        MainThread.post(() -> callback.onFinished(file));
                        break;
                    case 7:
                        // The error message is wrapped here and handed to onFailed.
                        Exception exception = new Exception(event.errorMessage);
                        MainThread.post(() -> callback.onFailed(exception));
                        break;
                    case 8:
                        MainThread.post(callback::onPaused);
                        break;
                    default:
                        break;
                }
            });
        }

        File targetDir = new File(config.directory);
        // The listener is registered before this start is posted.
        MainThread.post(() -> DownloadService.get(context).start(taskId, task, targetDir));

        return taskId;
    }

    public static void cancelDownload(Context context, String url) {
        if (url == null || context == null) {
            return;
        }

        MainThread.post(() -> DownloadService.get(context).cancel(url));
    }

    public static boolean isDownloaded(Context context, String url) {
        if (url == null || context == null) {
            return false;
        }

        DownloadService service = DownloadService.get(context);

        DownloadRecord record = (DownloadRecord) service.records.get(url);
        if (record != null) {
            // A record in records takes precedence: when one exists, infos is not consulted, and
            // in both maps only status 2 counts as downloaded.
            return record.status == 2;
        }

        DownloadInfo info = (DownloadInfo) service.infos.get(url);
        return info != null && info.getState() == 2;
    }
}
