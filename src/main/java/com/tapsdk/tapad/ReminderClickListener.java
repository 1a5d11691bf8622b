package com.tapsdk.tapad;

import android.app.Activity;
import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class ReminderClickListener implements DialogInterface.OnClickListener {
    public final ApkOpenDialogManager handler;
    public final boolean isActivation;
    public final Activity activity;
    public final AdInfo adInfo;
    public final Runnable callback;
    public final String adType;
    public final String adSlot;
    public final String requestId;
    public final String placement;
    public final String trackingId;
    public final long showTime;

    public ReminderClickListener(ApkOpenDialogManager handler, boolean isActivation, Activity activity, AdInfo adInfo, Runnable callback, String adType, String adSlot, String requestId, String placement, String trackingId, long showTime) {
        this.handler = handler;
        this.isActivation = isActivation;
        this.activity = activity;
        this.adInfo = adInfo;
        this.callback = callback;
        this.adType = adType;
        this.adSlot = adSlot;
        this.requestId = requestId;
        this.placement = placement;
        this.trackingId = trackingId;
        this.showTime = showTime;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // On activation the installed app is opened; otherwise the saved APK is installed, and
        // only if the file exists. A missing file skips installation but reporting still runs.
        if (this.isActivation) {
            AppInstallUtils.launchApp(this.activity, this.adInfo.appInfo.packageName);
        } else {
            Activity activity = this.activity;
            AdInfo adInfo = this.adInfo;
            File file = ApkFileLocator.locate(activity, adInfo);
            if (file.exists()) {
                new AdFileInstaller(activity, file, adInfo, AdType.SplashAd).install();
            }
        }
        // The action value is written into the shared manager map before it is sent, so the
        // monitor report carries this action.
        this.handler.reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "2");
        List<String> urls = this.adInfo.reminderActivationMonitorUrls;
        HashMap<String, String> params = this.handler.reminderParams;
        MonitorReporter.trackBatch(urls, params);
        AdInteractionUtils.reportClick(this.adInfo, 0);
        Runnable runnable = this.callback;
        if (runnable != null) {
            runnable.run();
        }
        // The elapsed time is measured from showTime to the click, in milliseconds.
        EventTracker.getInstance().trackEvent(this.adType, this.adSlot, this.requestId, this.placement, "confirm", this.trackingId, "accept", Long.valueOf(System.currentTimeMillis() - this.showTime), null);
    }
}
