package com.tapsdk.tapad;

import android.graphics.Bitmap;

/** Puts the loaded app icon into the download notification and shows it again while it is still up. */
public final class IconLoadCallback implements MainThread.TaskCallback {
    public final NotificationDownloader notifier;

    public IconLoadCallback(NotificationDownloader notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onSuccess(Object result) {
        notifier.notificationBuilder.setLargeIcon((Bitmap) result);
        // Posts again only while the id is still registered, so a notification that was removed is
        // not brought back.
        if (NotificationDownloader.notificationIds.containsValue(notifier.notifyId)) {
            notifier.notificationManager.notify(notifier.notifyId, notifier.notificationBuilder.build());
        }
    }

    @Override
    public void onError(Exception e) {
    }
}
