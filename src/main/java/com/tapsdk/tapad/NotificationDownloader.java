/*
 * Shows and updates a system notification for an ad's app download, first as an in-progress entry
 * and then as a completed or failed one. When tapped, the final notification either opens an
 * install activity or sends a broadcast back to ApkNotificationReceiver. A caller calls
 * initNotification to build the channel, builder and optional custom RemoteViews, then
 * showDownloadNotification, then showDownloadResult. The static notificationIds map ties each
 * package name to its live notification id, so a new download replaces the older notification of
 * the same package and cancelNotification can remove it from outside. Ids are a shared counter
 * added to a random offset chosen when the class loads.
 */
package com.tapsdk.tapad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationDownloader {
    /**
     * Maps a package name (or ad key) to the id of its currently shown notification. An entry is
     * removed whenever that notification is cancelled, and posting below checks this map so that
     * an id cancelled in the meantime is not shown again.
     */
    public static final ConcurrentHashMap<String, Integer> notificationIds = new ConcurrentHashMap<>();
    /**
     * Shared by every instance, so each showDownloadNotification call gets a fresh number even
     * across concurrent downloads.
     */
    public static final AtomicInteger notificationCounter = new AtomicInteger(0);
    /**
     * Random base added to each notification id, set once by the static block below; it stays 0 if
     * that block fails.
     */
    public static int idOffset = 0;

    static {
        // A random leading part below the first half of Integer.MAX_VALUE's digits,
        // padded with zeros to the same number of digits.
        try {
            // Counts the digits of Integer.MAX_VALUE (2147483647), giving 10; the next two loops
            // repeat the same count on the same value.
            int maxValue = Math.abs(Integer.MAX_VALUE);
            int numOfDigits = 1;
            while (maxValue >= 10) {
                maxValue /= 10;
                numOfDigits++;
            }
            int number = Math.abs(Integer.MAX_VALUE);
            int numberRemaining = Math.abs(number);
            int digitsOfNumber = 1;
            while (numberRemaining >= 10) {
                numberRemaining /= 10;
                digitsOfNumber++;
            }
            int nDigits = digitsOfNumber / 2;
            int source = Math.abs(number);
            int sourceRemaining = Math.abs(source);
            int digitsOfSource = 1;
            while (sourceRemaining >= 10) {
                sourceRemaining /= 10;
                digitsOfSource++;
            }
            if (nDigits > digitsOfSource) {
                throw new IllegalArgumentException("nDigits can't larger than numOfDigits");
            }
            // prefixBound is the first nDigits (10 / 2 = 5) digits of 2147483647, which is 21474.
            int prefixBound = Integer.parseInt(String.valueOf(source).substring(0, nDigits));
            int zeroCount = numOfDigits - numOfDigits / 2;
            // nextInt(21473) yields 0..21472, so prefix lands in 1..21473. Five zeros are then
            // appended (zeroCount = 10 - 5), so idOffset falls between 100000 and 2147300000,
            // below Integer.MAX_VALUE and leaving room for the counter.
            int prefix = new Random(System.currentTimeMillis()).nextInt(prefixBound - 1) + 1;
            StringBuilder builder = new StringBuilder(String.valueOf(prefix));
            while (zeroCount-- > 0) {
                builder.append('0');
            }
            idOffset = Integer.parseInt(builder.toString());
        } catch (Throwable e) {
            // On any failure the offset stays 0 and notification ids become the bare counter
            // values.
            ErrorReporter.report(ErrorCode.FAIL_TO_FORMAT_NUMBER, e, Collections.emptyMap());
        }
    }

    public final Context appContext;
    public final AdInfo adInfo;

    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Stays null unless useCustomLayout is true; every access below is guarded by that flag.
     */
    public RemoteViews remoteViews;
    public final boolean useCustomLayout;

    /**
     * Set by showDownloadNotification and read by showDownloadResult, which first shows the
     * progress notification if this is still false.
     */
    public volatile boolean started = false;
    public String taskTag;
    public int taskId;
    public int stage = 1;
    public int notifyId = 0;

    /**
     * Keeps only the application context so the instance does not hold the caller's context. The
     * layout choice is made once here and fixes which branch every later method takes.
     */
    public NotificationDownloader(Context context, AdInfo adInfo) {
        this.appContext = context.getApplicationContext();
        this.adInfo = adInfo;
        this.useCustomLayout = isNotificationSupported();
    }

    /**
     * Cancels the notification recorded under adKey and does nothing for a null context or an
     * unknown key. The map entry is dropped only after cancel returns, so a failed cancel leaves
     * it in place.
     */
    public static void cancelNotification(Context context, String adKey) {
        if (context != null) {
            Integer id = notificationIds.get(adKey);
            if (id == null) return;
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;
                nm.cancel(id);
                notificationIds.remove(adKey);
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("NotificationDownloadListener: Failed to cancel notification: "));
            }
        }
    }

    /**
     * Fetches the ad app's icon through Glide with corners rounded to 8dp, for example 16 px at
     * density 2.0. future.get() blocks until the image arrives, so this runs as the background
     * task started in showDownloadNotification.
     */
    private Bitmap loadIconBitmap() throws InterruptedException, ExecutionException {
        int cornerRadiusPx = (int) (8.0f * appContext.getResources().getDisplayMetrics().density);
        Future<Bitmap> future = Glide.with(appContext).asBitmap()
                .load(adInfo.appInfo.appIconImage.imageUrl)
                .transform(new RoundedCorners(cornerRadiusPx))
                .submit();
        return future.get();
    }

    /**
     * Returns false on Xiaomi devices at API 27 and when the flag_running_in_sandbox system
     * property is set, otherwise true; true selects the custom RemoteViews layout.
     */
    public static boolean isNotificationSupported() {
        LocationManager locationManager = SystemServices.locationManager;
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (Build.VERSION.SDK_INT == 27) {
                return false;
            }
        }
        return !isRunningInSandbox();
    }

    private static boolean isRunningInSandbox() {
        Properties props = System.getProperties();
        return props.get("flag_running_in_sandbox") != null;
    }

    /**
     * Must run before showDownloadNotification or showDownloadResult, which use the manager,
     * builder and remote views set here. On API 26 and later a silent channel is created, and its
     * id must match the one passed to the builder. The standard layout is marked ongoing, while
     * the custom layout gets a decorated style wrapping tapad_notification_content.
     */
    public final synchronized void initNotification() {
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = "TapAdNotification";
            String channelId = "TapAdNotificationChannelID";
            NotificationChannel channel = new android.app.NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        notificationBuilder = new NotificationCompat.Builder(appContext, "TapAdNotificationChannelID")
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (!useCustomLayout) {
            notificationBuilder.setOngoing(true);
        } else {
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.tapad_notification_content);
            notificationBuilder.setCustomContentView(remoteViews);
        }
    }

    /**
     * Posts the in-progress notification for one download task. It records taskId and taskTag for
     * the intents built here and in showDownloadResult, and assigns a new notifyId.
     */
    @SuppressWarnings("ConstantConditions")
    public final void showDownloadNotification(int taskId, String taskTag) {
        this.started = true;
        this.taskTag = taskTag;
        this.taskId = taskId;

        // The small icon is the host app's launcher icon; a missing package or a zero icon id
        // falls back to tapad_temp_icon.
        int smallIconResId = -1;
        if (appContext != null) {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                smallIconResId = packageManager.getPackageInfo(appContext.getPackageName(), 0).applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                TapADLogger.e(e.getMessage(), e);
                smallIconResId = -1;
            }
        }

        if (smallIconResId <= 0) {
            smallIconResId = R.drawable.tapad_temp_icon;
        }

        // FLAG_IMMUTABLE is added only on API 23 and later.
        int defaultPendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // The standard layout shows an indeterminate progress bar with the ad title, while the
        // custom layout writes the title into its own text view.
        if (!useCustomLayout) {
            notificationBuilder.setOngoing(true);
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setContentTitle(adInfo.materialInfo.title);
        } else {
            remoteViews.setTextViewText(R.id.tv_title, adInfo.materialInfo.title);
        }

        notificationBuilder.setSmallIcon(smallIconResId) // set small icon
                .setAutoCancel(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        // Keeps one notification per package: an older one for the same package name is cancelled
        // and forgotten before the new id is stored.
        Integer previousId = notificationIds.get(adInfo.appInfo.packageName);
        if (previousId != null) {
            notificationManager.cancel(previousId);
            notificationIds.remove(adInfo.appInfo.packageName);
        }
        int counter = notificationCounter.addAndGet(1);
        // Guards against overflow: when idOffset + counter would pass Integer.MAX_VALUE, the bare
        // counter is used. With idOffset 2147300000 the headroom is 183647, so counter 183648
        // gives notifyId 183648 instead of wrapping negative.
        this.notifyId = Integer.MAX_VALUE - idOffset < counter ?
                counter :
                idOffset + counter;

        notificationIds.put(adInfo.appInfo.packageName, notifyId);

        // A remote value of 0 lets the user act on the download: swiping sends a delete broadcast
        // and a pause action is offered. Any other value, including the default -1, adds no
        // intents and hides both buttons in the custom layout.
        int downloadCancelableSwitch = (Integer) RemoteConfig.get("download_cancelable_switch",
                Integer.class,
                -1);

        if (downloadCancelableSwitch == 0) {
            Intent intent = new Intent();
            intent.setAction(ApkNotificationReceiver.buildAction(appContext, "notificaton_delete"));
            intent.putExtra("download_task_tag", taskTag);
            intent.putExtra("download_task_id", taskId);
            intent.putExtra("notification_process_id", android.os.Process.myPid());
            // notifyId serves as the request code, so different downloads keep separate pending
            // intents; the delete and pause broadcasts share it but differ by action.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(appContext, notifyId, intent, defaultPendingIntentFlags);
            notificationBuilder.setDeleteIntent(deletePendingIntent);
            if (useCustomLayout) {
                Intent clickIntent = new Intent();
                clickIntent.setAction(ApkNotificationReceiver.buildAction(appContext, "tapad_download_pause"));
                clickIntent.putExtra("download_task_tag", taskTag);
                clickIntent.putExtra("notification_process_id", android.os.Process.myPid());
                PendingIntent clickPendingIntent = PendingIntent.getBroadcast(appContext, notifyId, clickIntent, defaultPendingIntentFlags);
                remoteViews.setViewVisibility(R.id.interactionResumeButton, View.GONE);
                remoteViews.setViewVisibility(R.id.interactionPauseButton, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.interactionPauseButton, clickPendingIntent);
            } else {
                Intent clickIntent = new Intent();
                clickIntent.setAction(ApkNotificationReceiver.buildAction(appContext, "tapad_download_pause"));
                clickIntent.putExtra("download_task_tag", taskTag);
                clickIntent.putExtra("notification_process_id", android.os.Process.myPid());
                PendingIntent clickPendingIntent = PendingIntent.getBroadcast(appContext, notifyId, clickIntent, defaultPendingIntentFlags);
                notificationBuilder.setContentIntent(clickPendingIntent);
            }
        } else if (useCustomLayout) {
            remoteViews.setViewVisibility(R.id.interactionPauseButton, View.GONE);
            remoteViews.setViewVisibility(R.id.interactionResumeButton, View.GONE);
        }
        final Notification notification = notificationBuilder.build();
        // Makes the progress notification impossible for the user to swipe away while the download
        // runs.
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Load the app icon in the background.
        new MainThread.Task<>(() -> loadIconBitmap())
                .execute(MainThread.executor, new IconLoadCallback(this));

        // notifyId might be cancelled already.
        if (notificationIds.containsValue(notifyId)) {
            // Posted only while the id is still mapped, since cancelNotification or a newer
            // download of the same package may have removed it after it was assigned.
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * Switches the notification to its final state. A false result with a null error means the
     * download was dropped, so the notification and its map entry are removed and nothing is
     * posted. Otherwise it becomes a dismissible completed or failed entry.
     */
    @SuppressWarnings("ConstantConditions")
    public final void showDownloadResult(boolean result, final File destFile, final Exception error) {
        // If showDownloadNotification never ran, it runs now with the stored taskId and taskTag so
        // that notifyId and the builder state exist.
        if (!this.started) {
            showDownloadNotification(taskId, taskTag);
        }

        final int notifyId = this.notifyId;
        if (!result && error == null) {
            if (notifyId > 0 && notificationIds.containsValue(notifyId)) {
                notificationManager.cancel(this.notifyId);
                if (adInfo.appInfo.packageName != null) {
                    notificationIds.remove(adInfo.appInfo.packageName);
                }
            }
            return;
        }
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        int downloadCancelableSwitch = (Integer) RemoteConfig.get("download_cancelable_switch",
                Integer.class,
                -1);
        // The custom layout hides the progress bar and shows a complete or error line. With the
        // switch at 0, it shows the resume button, which gets an install label on success and
        // carries the ad, notifyId, file path and a success code of 0 or -1.
        if (useCustomLayout) {
            remoteViews.setTextViewText(R.id.tv_title, adInfo.materialInfo.title);
            remoteViews.setTextViewText(R.id.tv_sub_title, "");
            remoteViews.setTextViewText(R.id.tv_content, result ? this.appContext.getString(R.string.tapad_download_complete) : this.appContext.getString(R.string.tapad_download_error));
            remoteViews.setTextViewText(R.id.tv_sub_content, "");
            remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
            if (downloadCancelableSwitch == 0) {
                Intent intent = new Intent();
                intent.setAction(ApkNotificationReceiver.buildAction(this.appContext, "tapad_download_resume"));
                intent.putExtra("notification_process_id", android.os.Process.myPid());
                intent.putExtra("download_task_tag", this.taskTag);

                int flag;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    flag = PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }
                intent.putExtra("ad", adInfo);
                intent.putExtra("notifyId", notifyId);
                if (destFile != null) {
                    intent.putExtra("filePath", destFile.getAbsolutePath());
                }
                intent.putExtra("success", result ? 0 : -1);

                PendingIntent resumePendingIntent = PendingIntent.getBroadcast(appContext, notifyId, intent, flag);
                remoteViews.setViewVisibility(R.id.interactionPauseButton, View.GONE);
                remoteViews.setViewVisibility(R.id.interactionResumeButton, View.VISIBLE);
                if (result) {
                    remoteViews.setTextViewText(R.id.interactionResumeButton, "安装");
                }
                remoteViews.setOnClickPendingIntent(R.id.interactionResumeButton, resumePendingIntent);
            }
        } else {
            notificationBuilder.setContentTitle(adInfo.materialInfo.title);
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText(result ? this.appContext.getString(R.string.tapad_download_complete) : this.appContext.getString(R.string.tapad_download_error));
        }

        Intent intent = new Intent();

        intent.putExtra("ad", adInfo);
        intent.putExtra("notifyId", notifyId);
        if (destFile != null) {
            intent.putExtra("filePath", destFile.getAbsolutePath());
        }
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        int resultCode = result ? 0 : -1;
        PendingIntent pendingIntent = null;
        // On success with a file, a tap opens Stub_Install_or_OpenApp_Translucent_Activity for
        // that file. An error while building that intent is reported and leaves pendingIntent
        // null.
        if (resultCode == 0 && destFile != null) {
            // download success
            try {
                if (adInfo.appInfo != null) {
                    DownloadSource source = DownloadSource.from(adInfo, null);
                    Intent sourceIntent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(appContext, destFile, source, null);
                    // notifyId is the request code, so each download's install intent keeps its
                    // own extras instead of taking the latest.
                    pendingIntent = PendingIntent.getActivity(appContext, notifyId, sourceIntent, flag);
                }
            } catch (Throwable e) {
                ErrorReporter.report(ErrorCode.CLIENT_FAIL_UPDATE_DOWNLOAD_NOTIFICATION, e, Collections.emptyMap());
            }
        }

        // Fallback for failures, a null file, a missing appInfo or an error above: a resume
        // broadcast with the same extras, with FLAG_IMMUTABLE dropped before API 23.
        if (pendingIntent == null) {
            intent.setAction(ApkNotificationReceiver.buildAction(this.appContext, "tapad_download_resume"));
            intent.putExtra("success", result ? 0 : -1);
            intent.putExtra("notification_process_id", android.os.Process.myPid());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            pendingIntent = PendingIntent.getBroadcast(appContext, notifyId, intent, flag);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        final Notification notification = notificationBuilder.build();
        // A successful notification clears itself when tapped; a failed one stays and cannot be
        // swiped away.
        notification.flags = resultCode == 0 ?
                Notification.FLAG_AUTO_CANCEL :
                Notification.FLAG_NO_CLEAR;

        // notifyId might be cancelled already.
        if (notificationIds.containsValue(notifyId)) {
            // Post the final state after a 1s delay.
            new Timer().schedule(new NotificationUpdateTask(this, notification), 1000L);
        }
    }
}
