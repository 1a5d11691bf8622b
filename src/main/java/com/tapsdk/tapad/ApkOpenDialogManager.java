/*
 * Decides whether to show, and then shows, a system alert that offers to open an installed app or
 * install a downloaded APK for an ad whose show flag and button interaction type are both 1.
 * canShowApkOpenDialog runs the same eligibility checks as showApkOpenDialog but has no side
 * effects. showApkOpenDialog also notifies the install tracker, dismisses every tracked dialog,
 * records the new one against its Activity, and reports the reminder monitor URLs and a show
 * event. Dialogs are kept per Context in a weak map that all synchronized methods share through
 * the single Holder.instance.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * APK打开弹窗管理器
 * 使用系统 AlertDialog 实现
 */
public final class ApkOpenDialogManager {

    /**
     * Value put under the __REMINDER_ACTIVATION_ACTION__ key of reminderParams before the monitor
     * URLs are reported.
     */
    private static final String REMINDER_ACTIVATION_ACTION = "1";

    /**
     * onShow is called before the dialog is built, and the listener is also passed to the dismiss
     * and cancel handlers, so it must not be null when a dialog is shown.
     */
    public interface DialogListener {
        void onShow();
        void onDismiss();
    }
    /**
     * Weak keys let an entry go once its Activity is no longer strongly referenced elsewhere; a
     * key mapped to null counts as having no dialog in every check here.
     */
    public final WeakHashMap<Context, Dialog> dialogs = new WeakHashMap<>();
    /**
     * One map reused across calls; this class only ever puts the activation-action key into it.
     */
    public final HashMap<String, String> reminderParams = new HashMap<>();

    /**
     * Holder idiom: the instance is created when Holder is first initialized, and JVM class
     * initialization makes that creation happen once.
     */
    public static final class Holder {
        public static final ApkOpenDialogManager instance = new ApkOpenDialogManager();
    }

    /**
     * 同步检查是否可以展示 APK 打开弹窗
     */
    public synchronized boolean canShowApkOpenDialog(Activity activity, AdInfo adInfo) {
        // Eligible only when the activity is not excluded, the app info and package name are
        // present, the show flag is 1 and the button interaction type is 1.
        if (ActivityExclusions.isExcluded(activity)
                || adInfo == null
                || adInfo.appInfo == null
                || adInfo.appInfo.packageName == null
                || ! ( adInfo.getShowApkOpenDialog() == 1
                && adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1 ) ) {
            return false;
        }
        String packageName = adInfo.appInfo.packageName;
        // Installed selects open mode; otherwise a matching downloaded APK selects install mode,
        // and the download check is skipped when the app is already installed.
        boolean isInstalled = AppInstallUtils.isInstalledAndTracked(activity, packageName);
        boolean hasDownloadedMatch = !isInstalled && DownloadedApkChecker.check(activity, adInfo);
        if (!isInstalled && !hasDownloadedMatch) {
            return false;
        }
        // True when this activity has no entry, or its entry is null.
        return !dialogs.containsKey(activity) || (dialogs.get(activity) == null);
    }

    public synchronized boolean isDialogShowing(Context context) {
        if (dialogs.containsKey(context)) {
            Dialog d = dialogs.get(context);
            // A dialog that is tracked but not currently visible reports false.
            return d != null && d.isShowing();
        }
        return false;
    }

    /**
     * 清除所有 dialog
     */
    public synchronized void dismissAll() {
        if (dialogs.isEmpty()) {
            return;
        }
        // The values are copied and the map cleared first, so the loop works on a snapshot and
        // every entry is removed even when its dialog is not showing and is therefore not
        // dismissed.
        ArrayList<Dialog> copy = new ArrayList<>(dialogs.values());
        dialogs.clear();
        for (Dialog dialog : copy) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * @param onButtonClick 点击「安装」或「打开」按钮时执行
     */
    public synchronized void showApkOpenDialog(
        Activity activity,
        AdInfo adInfo,
        DialogListener listener,
        Runnable onButtonClick
    ) {
        if (ActivityExclusions.isExcluded(activity)
                || adInfo == null
                || adInfo.appInfo == null
                || adInfo.appInfo.packageName == null
                || ! ( adInfo.getShowApkOpenDialog() == 1
                && adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1 ) ) {
            return;
        }

        boolean hasDownloadedMatch = false;

        String packageName = adInfo.appInfo.packageName;
        boolean isApkOpenMode = AppInstallUtils.isInstalledAndTracked(activity, packageName);
        if ( !isApkOpenMode ){
            hasDownloadedMatch = DownloadedApkChecker.check(activity, adInfo);
        }

        if ( !isApkOpenMode && !hasDownloadedMatch ){
             return;
        }

        // 应用已安装时通知安装追踪器
        if (isApkOpenMode) {
            // This runs before the duplicate check below, so the tracker is notified even when
            // this activity already has a dialog.
            InstallTracker.getInstance().onPackageLaunched(packageName);
        }

        // At most one dialog per activity; a second call for the same activity returns here after
        // the tracker notification.
        if (dialogs.containsKey(activity) && dialogs.get(activity) != null) {
            return;
        }

        String appName = adInfo.appInfo.appName;
        listener.onShow();

        String trackBackId = adInfo.trackBackData != null ? adInfo.trackBackData.requestId : null;
        String trackId = adInfo.trackId;
        String action = isApkOpenMode ? "apk_open_dialog" : "apk_install_dialog";
        // Session id such as "apk_open_dialog_" followed by the current millis; it is shared by
        // the show event and the click, dismiss and cancel handlers so that their reports can be
        // correlated.
        String sessionId = action + "_" + System.currentTimeMillis();
        long showTime = System.currentTimeMillis();

        String message;
        if (isApkOpenMode) {
            message = appName + " 已安装完成，是否立即打开？";
        } else {
            message = appName + " 已下载完成，是否立即安装？";
        }

        String positiveText = isApkOpenMode ? "打开" : "安装";
        String negativeText = "稍后";

        // Not cancelable, so back presses and outside touches do not close it; the "later" button
        // has no listener and relies on AlertDialog dismissing itself when a button is clicked.
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new ReminderClickListener(
                        this,
                        isApkOpenMode,
                        activity,
                        adInfo,
                        onButtonClick,
                        trackBackId,
                        trackId,
                        action,
                        sessionId,
                        positiveText,
                        showTime
                ))
                .setNegativeButton(negativeText, null)
                .create();

        dialog.setOnDismissListener(new DismissHandler(
                this, adInfo, listener, trackBackId, trackId, action, sessionId, showTime
        ));

        dialog.setOnCancelListener(new CancelHandler
                (this, adInfo, listener, trackBackId, trackId, action, sessionId, showTime));

        // Dismissing all before the put means dialogs from other activities are closed and
        // removed, leaving this dialog as the map's only entry after the call.
        dismissAll();
        dialogs.put(activity, dialog);
        // The reports are made before dialog.show(), so they are sent even if showing fails
        // afterwards.
        reminderParams.put("__REMINDER_ACTIVATION_ACTION__", REMINDER_ACTIVATION_ACTION);

        // 上报激活提醒监测
        MonitorReporter.trackBatch(adInfo.reminderActivationMonitorUrls, reminderParams);
        // 上报 show 事件
        EventTracker.getInstance().trackDialogEvent(trackBackId, trackId, action, sessionId, "activation_reminder_show", true, null);

        dialog.show();
    }
}
