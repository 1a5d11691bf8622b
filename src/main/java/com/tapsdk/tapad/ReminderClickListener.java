/*
 * Handles the confirm button of an ad's reminder dialog. For an activation reminder it launches
 * the installed app; otherwise it installs the downloaded APK if the file exists. In both cases it
 * then sets the action to 2 in the manager's shared reminder parameters, sends the reminder
 * monitor URLs with them, reports a click, runs the optional callback and tracks a confirm event
 * with the time the dialog was shown.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public final class ReminderClickListener implements DialogInterface.OnClickListener {
    public final ApkOpenDialogManager manager;
    public final boolean isActivation;
    public final Activity activity;
    public final AdInfo adInfo;
    public final Runnable callback;
    public final String trackBackId;
    public final String trackId;
    public final String dialogType;
    public final String dialogId;
    public final String buttonText;
    public final long showTime;

    public ReminderClickListener(ApkOpenDialogManager manager, boolean isActivation, Activity activity, AdInfo adInfo, Runnable callback, String trackBackId, String trackId, String dialogType, String dialogId, String buttonText, long showTime) {
        this.manager = manager;
        this.isActivation = isActivation;
        this.activity = activity;
        this.adInfo = adInfo;
        this.callback = callback;
        this.trackBackId = trackBackId;
        this.trackId = trackId;
        this.dialogType = dialogType;
        this.dialogId = dialogId;
        this.buttonText = buttonText;
        this.showTime = showTime;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.isActivation) {
            AppInstallUtils.launchApp(this.activity, this.adInfo.appInfo.packageName);
        } else {
            File file = ApkFileLocator.locate(activity, adInfo);
            // A missing file skips installation without any notice, but the reporting below still
            // runs.
            if (file.exists()) {
                new AdFileInstaller(activity, file, adInfo, AdType.SplashAd).install();
            }
        }
        // The action value is written into the shared map before trackBatch so that the monitor
        // requests carry it.
        this.manager.reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "2");
        MonitorReporter.trackBatch(this.adInfo.reminderActivationMonitorUrls, this.manager.reminderParams);
        AdInteractionUtils.reportClick(this.adInfo, 0);
        if (this.callback != null) {
            this.callback.run();
        }
        // The duration argument is milliseconds elapsed since showTime, measured with
        // System.currentTimeMillis.
        EventTracker.getInstance().trackEvent(this.trackBackId, this.trackId, this.dialogType, this.dialogId, "confirm", this.buttonText, "accept", System.currentTimeMillis() - this.showTime, null);
    }
}
