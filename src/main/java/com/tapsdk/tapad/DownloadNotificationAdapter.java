/*
 * Turns download events for one task into notification updates. Events with a different task key
 * are dropped. The rest are mapped to a status ordinal and routed to show, progress, success,
 * error or cancel handlers, each of which posts its notifier work to the main thread. Total size,
 * downloaded size and last percent are kept in fields between events, so sizes missing from one
 * event carry over and only rising progress is drawn. The notifier is created and initialized in
 * the constructor, before any event can arrive.
 */
package com.tapsdk.tapad;

import android.app.Notification;
import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public final class DownloadNotificationAdapter implements DownloadEventDispatcher.Listener {

    public long totalBytes = 0;
    public long downloadedBytes = 0;
    public int lastProgress = 0;

    public final String taskKey;
    public final NotificationDownloader notifier;

    public DownloadNotificationAdapter(Context context, AdInfo adInfo, String taskKey) {
        this.taskKey = taskKey;
        this.notifier = new NotificationDownloader(context, adInfo);
        notifier.initNotification();
    }

    @Override
    public void handleEvent(DownloadEvent event) {
        if (!taskKey.equals(event.taskKey)) {
            return;
        }
        try {
            // Ordinal 0 shows the notification, 1 updates progress, 5 reports the ready file, 7
            // reports an error and 8 reports a cancel; any other ordinal does nothing.
            int status = DownloadStatusMapper.ordinalOf(event.statusCode);
            switch (status) {
                case 0:
                    showNotificationAsync();
                    break;
                case 5:
                    onFileReady(event);
                    break;
                case 7:
                    onDownloadError(event);
                    break;
                case 1:
                    onProgressEvent(event);
                    break;
                case 8:
                    reportCanceledAsync();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception while handling is logged and swallowed, so it does not propagate to
            // whoever posted the event.
            ErrorLogger.log(e, new StringBuilder("NotificationEventAdapter Error handling event: "));
        }
    }

    public final void showNotificationAsync() {
        MainThread.post(() -> showNotification());
    }

    private void reportSuccess(File apkFile) {
        notifier.showDownloadResult(true, apkFile, null);
    }

    private void reportError(Exception err) {
        notifier.showDownloadResult(false, null, err);
    }

    public final void reportCanceledAsync() {
        MainThread.post(() -> reportCanceled());
    }

    private void reportCanceled() {
        notifier.showDownloadResult(false, null, null);
    }

    private void showNotification() {
        // The task key's hash code is used as the notification task id, so the same key always
        // yields the same id.
        notifier.showDownloadNotification(taskKey.hashCode(), taskKey);
    }

    public final void onFileReady(DownloadEvent event) {
        // The file is read from the event before posting, so the main-thread callback uses the
        // value the event carried.
        final File apkFile = event.file;
        MainThread.post(() -> reportSuccess(apkFile));
    }

    public final void onDownloadError(DownloadEvent event) {
        // Without a detail, the message falls back to the numeric code; for example, code 404
        // gives "Download failed with code: 404".
        final Exception err = new Exception(
                event.errorDetail != null ? event.errorDetail : "Download failed with code: " + event.errorCode);
        MainThread.post(() -> reportError(err));
    }

    public final void onProgressEvent(DownloadEvent event) {
        // Sizes of zero or less keep the previous ones.
        if (event.totalBytes > 0) {
            totalBytes = event.totalBytes;
        }
        if (event.downloadedBytes > 0) {
            downloadedBytes = event.downloadedBytes;
        }

        // An update is posted only when the progress rises above the last one. Repeated or lower
        // values post nothing.
        if (event.progress > lastProgress) {
            lastProgress = event.progress;

            // A speed of zero or less is clamped to 0; showProgress later turns 0 into 1 before
            // dividing.
            final long speed = (event.speed > 0) ? event.speed : 0;
            // The fields are copied into finals so the posted update shows this event's sizes even
            // if later events change the fields first.
            final long downloaded = downloadedBytes;
            final long total = totalBytes;
            MainThread.post(() -> showProgress(downloaded, total, speed));
        }
    }

    private void showProgress(long downloaded, long total, long bytesPerSecond) {

        // If the notification was not shown yet, it is shown with the notifier's stored id and tag
        // before progress is drawn.
        if(!notifier.started){
            notifier.showDownloadNotification(notifier.taskId, notifier.taskTag);
        }

        // An unknown total becomes 1, so the percent and remaining-time divisions never divide by
        // zero.
        long safeTotal = (total > 0) ? total : 1;
        // Progress bars take ints, so totals above Integer.MAX_VALUE are scaled by a stage
        // divisor. For example, 5,000,000,000 / 2,147,483,647 = 2, so stage becomes 3 and the bar
        // maximum becomes about 1,666,666,666.
        if (safeTotal > Integer.MAX_VALUE) {
            notifier.stage = (int) (safeTotal / Integer.MAX_VALUE) + 1;
        }
        long safeBytesPerSecond = (bytesPerSecond > 0) ? bytesPerSecond : 1;
        // Remaining seconds are bytes left divided by speed; for example, 10,000,000 bytes left at
        // 2,000,000 B/s gives 5. With unknown speed (1 B/s), the value equals the bytes left.
        int remaining = (int) ((safeTotal - downloaded) / safeBytesPerSecond);

        String speed;
        // Units use integer division by 1024; for example, 1,572,864 B/s shows as "1 MB/s" and
        // 2048 B/s as "2 KB/s".
        if (safeBytesPerSecond < 1024) {
            speed = safeBytesPerSecond + " B/s";
        } else if (safeBytesPerSecond < 1024 * 1024) {
            speed = (safeBytesPerSecond / 1024) + " KB/s";
        } else {
            speed = (safeBytesPerSecond / (1024 * 1024)) + " MB/s";
        }

        if (notifier.useCustomLayout) {
            notifier.remoteViews.setTextViewText(R.id.tv_title, notifier.adInfo.materialInfo.title);
            if(safeTotal!=0){
                // Percent is computed with integer arithmetic, so 512 of 2048 bytes gives "25%".
                notifier.remoteViews.setTextViewText(R.id.tv_sub_title, downloaded * 100 / safeTotal + "%");
            }
            notifier.remoteViews.setProgressBar(R.id.pb_progress, (int) (safeTotal / notifier.stage), (int) (downloaded / notifier.stage), false);
            notifier.remoteViews.setTextViewText(R.id.tv_content, speed);
            notifier.remoteViews.setTextViewText(R.id.tv_sub_content,
                    notifier.appContext.getString(R.string.tapad_download_last_duration) + " "
                            + remaining + notifier.appContext.getString(R.string.tapad_str_seconds));
        } else {
            notifier.notificationBuilder.setContentTitle(notifier.adInfo.materialInfo.title);
            notifier.notificationBuilder.setProgress((int)(safeTotal / notifier.stage), (int)(downloaded / notifier.stage), false);
            notifier.notificationBuilder.setContentInfo(downloaded * 100 / safeTotal + "%");
            notifier.notificationBuilder.setContentText(notifier.appContext.getString(R.string.tapad_download_last_duration) + " "
                    + remaining + notifier.appContext.getString(R.string.tapad_str_seconds));
        }
        Notification notification = notifier.notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the progress notification from being removed by the user's clear-all
        // action.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // The update is only posted while the notifier's id is still a value in the shared id map;
        // after it is removed, late progress posts show nothing.
        if (NotificationDownloader.notificationIds.containsValue(notifier.notifyId)) {
            notifier.notificationManager.notify(notifier.notifyId, notification);
        }
    }
}
