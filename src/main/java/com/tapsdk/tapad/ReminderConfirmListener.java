/*
 * Handles the confirm button of the activation reminder dialog. It either launches the app or
 * installs the downloaded package, then reports the activation with action "2", reports a click,
 * runs the optional onConfirm callback and tracks a "confirm" event with how long the dialog was
 * shown. All context comes from the constructor, so each listener serves one dialog showing.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * 激活提醒弹窗确认按钮点击监听器
 */
public final class ReminderConfirmListener implements DialogInterface.OnClickListener {
    public final ApkOpenDialogManager manager;
    public final boolean isActivation;
    public final Activity activity;
    public final AdInfo adInfo;
    public final Runnable onConfirm;
    public final String trackBackId;
    public final String trackId;
    public final String dialogType;
    public final String dialogId;
    public final String buttonText;
    /**
     * Taken on the System.currentTimeMillis clock, since onClick subtracts it from that clock to
     * get the display duration.
     */
    public final long showTime;

    public ReminderConfirmListener(ApkOpenDialogManager manager,
                                   boolean isActivation,
                                   Activity activity,
                                   AdInfo adInfo,
                                   Runnable onConfirm,
                                   String trackBackId,
                                   String trackId,
                                   String dialogType,
                                   String dialogId,
                                   String buttonText,
                                   long showTime) {
        this.manager = manager;
        this.isActivation = isActivation;
        this.activity = activity;
        this.adInfo = adInfo;
        this.onConfirm = onConfirm;
        this.trackBackId = trackBackId;
        this.trackId = trackId;
        this.dialogType = dialogType;
        this.dialogId = dialogId;
        this.buttonText = buttonText;
        this.showTime = showTime;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (isActivation) {
            // Activation launches the app by its package name. Otherwise, a package is installed
            // only if a file exists at the located path; when none exists, nothing is started, but
            // the reports below are still sent.
            AppInstallUtils.launchApp(activity, adInfo.appInfo.packageName);
        } else {
            // 已下载的安装包存在时启动安装
            File file = ApkFileLocator.locate(activity, adInfo);
            if (file.exists()) {
                new AdFileInstaller(activity, file, adInfo, AdType.SplashAd).install();
            }
        }

        // 上报激活
        manager.reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "2");
        // reminderParams is the manager's shared map, so the action value written just above stays
        // in it for any later report that uses the same map.
        MonitorReporter.trackBatch(adInfo.reminderActivationMonitorUrls, manager.reminderParams);

        AdInteractionUtils.reportClick(adInfo, 0);

        if (onConfirm != null) {
            onConfirm.run();
        }

        EventTracker.getInstance().trackEvent(trackBackId, trackId, dialogType,
            dialogId, "confirm", buttonText,
            "accept",
            System.currentTimeMillis() - showTime, null);
    }
}
