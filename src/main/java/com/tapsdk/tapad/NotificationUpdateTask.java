/*
 * A TimerTask that posts a prepared notification under its notifier's id when the timer fires,
 * running on the timer's thread.
 */
package com.tapsdk.tapad;

import android.app.Notification;

import java.util.TimerTask;

/** Shows a download's final notification, unless it was cancelled meanwhile. */
public final class NotificationUpdateTask extends TimerTask {
    public final NotificationDownloader notifier;
    public final Notification notification;

    public NotificationUpdateTask(NotificationDownloader notifier, Notification notification) {
        this.notifier = notifier;
        this.notification = notification;
    }

    @Override
    public void run() {
        // Posts only while the id is still a value in the shared static map; containsValue scans
        // every value in it.
        if (NotificationDownloader.notificationIds.containsValue(notifier.notifyId)) {
            notifier.notificationManager.notify(notifier.notifyId, notification);
        }
    }
}
