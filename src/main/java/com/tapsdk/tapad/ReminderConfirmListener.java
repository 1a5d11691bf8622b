package com.tapsdk.tapad;

import android.app.Activity;
import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * 激活提醒弹窗确认按钮点击监听器
 */
public final class ReminderConfirmListener implements DialogInterface.OnClickListener {
    public final ApkOpenDialogManager reporter;
    public final boolean openAppStore;
    public final Activity activity;
    public final AdInfo adInfo;
    public final Runnable onConfirm;
    public final String adSlot;
    public final String creativeId;
    public final String sourceId;
    public final String scene;
    public final String extra;
    public final long timestamp;

    public ReminderConfirmListener(ApkOpenDialogManager reporter,
                                   boolean openAppStore,
                                   Activity activity,
                                   AdInfo adInfo,
                                   Runnable onConfirm,
                                   String adSlot,
                                   String creativeId,
                                   String sourceId,
                                   String scene,
                                   String extra,
                                   long timestamp) {
        this.reporter = reporter;
        this.openAppStore = openAppStore;
        this.activity = activity;
        this.adInfo = adInfo;
        this.onConfirm = onConfirm;
        this.adSlot = adSlot;
        this.creativeId = creativeId;
        this.sourceId = sourceId;
        this.scene = scene;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (openAppStore) {
            // adInfo.appInfo must be non-null on this path.
            AppInstallUtils.launchApp(activity, adInfo.appInfo.packageName);
        } else {
            // 已下载的安装包存在时启动安装
            File file = ApkFileLocator.locate(activity, adInfo);
            // If the package is missing nothing is installed, but activation is still reported
            // below.
            if (file.exists()) {
                new AdFileInstaller(activity, file, adInfo, AdType.SplashAd).install();
            }
        }

        // 上报激活
        reporter.reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "2");
        MonitorReporter.trackBatch(adInfo.reminderActivationMonitorUrls, reporter.reminderParams);

        AdInteractionUtils.reportClick(adInfo, 0);

        // Optional; it runs after the activation and click reports.
        if (onConfirm != null) {
            onConfirm.run();
        }

        // Elapsed milliseconds from the given timestamp to the click, assuming that timestamp also
        // came from currentTimeMillis.
        EventTracker.getInstance().trackEvent(adSlot, creativeId, sourceId,
            scene, "confirm", extra,
            "accept",
            System.currentTimeMillis() - timestamp, null);
    }
}
