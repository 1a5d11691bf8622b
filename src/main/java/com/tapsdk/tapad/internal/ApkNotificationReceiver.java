/*
 * Handles the download notification's delete, pause and resume broadcasts. register installs one
 * receiver per process on the application context. onReceive ignores intents sent for another
 * process, then maps the action onto the download engine: cancel by tag, pause a running task, or
 * install or restart the APK. Actions are built from the package name, so each app listens only
 * for its own notification actions.
 */
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tapsdk.tapad.AdFileInstaller;
import com.tapsdk.tapad.ApkFileLocator;
import com.tapsdk.tapad.DownloadEngine;
import com.tapsdk.tapad.FileDownloadTask;
import com.tapsdk.tapad.MultiThreadDownloadTask;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The actions of the download notification: delete (cancel the download), pause, and resume (install
 * a finished APK, or download a failed one again). Their intents name only an action, so this is
 * registered at run time.
 */
public final class ApkNotificationReceiver extends BroadcastReceiver {
    /**
     * Process-wide flag, so however many callers invoke register, the receiver is registered once.
     */
    private static final AtomicBoolean registered = new AtomicBoolean(false);

    /**
     * For example, package "com.example.game" and suffix "tapad_download_pause" give
     * "com.example.game.tapad_download_pause".
     */
    public static String buildAction(Context context, String suffix) {
        return context.getPackageName() + "." + suffix;
    }

    public static void register(Context context) {
        // compareAndSet lets exactly one caller through, even when callers race.
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        // The application context keeps the receiver alive past any activity that triggered
        // registration.
        Context app = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(buildAction(app, "notificaton_delete"));
        filter.addAction(buildAction(app, "tapad_download_pause"));
        filter.addAction(buildAction(app, "tapad_download_resume"));
        // From API 33 on, the receiver is registered not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(new ApkNotificationReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(new ApkNotificationReceiver(), filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing process id reads as -1, which never matches, so such intents are dropped.
        if (intent.getIntExtra("notification_process_id", -1) != android.os.Process.myPid()) {
            return;
        }
        String action = intent.getAction();
        String taskTag = intent.getStringExtra("download_task_tag");
        DownloadEngine engine = DownloadEngine.getInstance(context);
        if (buildAction(context, "notificaton_delete").equals(action)) {
            engine.cancel(taskTag);
        } else if (buildAction(context, "tapad_download_pause").equals(action)) {
            // Both task maps are checked, and a multi-thread job takes precedence over a single
            // runner with the same tag.
            MultiThreadDownloadTask job = engine.jobs.get(taskTag);
            FileDownloadTask runner = engine.runners.get(taskTag);
            // Only a job at status 2, or a runner at state 2, is paused and its listener told;
            // otherwise the broadcast does nothing.
            if (job != null && job.status == 2) {
                job.paused.set(true);
                job.listener.onPaused();
            } else if (runner != null && runner.state == 2) {
                runner.paused.set(true);
                runner.listener.onPaused();
            }
        } else if (buildAction(context, "tapad_download_resume").equals(action)) {
            AdInfo adInfo = intent.getParcelableExtra("ad");
            String filePath = intent.getStringExtra("filePath");
            // Install needs success 0 and a file that still exists; otherwise the ad's download is
            // restarted, and with no ad nothing happens.
            if (intent.getIntExtra("success", -1) == 0 && filePath != null && new File(filePath).exists()) {
                AdFileInstaller.install(context, new File(filePath), adInfo);
            } else if (adInfo != null) {
                new ApkFileLocator(context, adInfo).restart();
            }
        }
    }
}
