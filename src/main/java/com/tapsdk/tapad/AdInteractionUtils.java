/*
 * Turns ad click sources into tracking names and parameters, and sends each click to one of three
 * places: a landing page, an installed app, or a download-state event. handleClick first reports
 * the click through reportClick, which uses the ad's tracker object or its filtered monitor URLs.
 * When an ad type and track-back data are present, it also tracks a user_click event built by
 * buildClickParams. It then routes on btnInteractionInfo: shake clicks and download interactions
 * (interactionType 1) check the install state and then the presenter's download status, and other
 * clicks go to AdActionLauncher. All members are static and share no state.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * Stateless holder of static helpers; each method reads only its AdInfo, an optional
 * DownloadPresenter and its other arguments.
 */
public final class AdInteractionUtils {

    /**
     * Get the click area name based on source type.
     *
     * @param sourceType The integer constant indicating the click source.
     * @return A string representing the click area.
     */
    public static String getClickAreaName(int sourceType) {
        // Codes 0 to 16 have fixed names; any other code, negatives included, gives "unknown_"
        // plus the number, e.g. 42 gives "unknown_42", so the result is never null.
        switch (sourceType) {
            case 0:
                return "button";
            case 1:
                return "hot_zone";
            case 2:
                return "shake_trigger";
            case 3:
                return "content_area";
            case 4:
                return "shake_x_degree";
            case 5:
                return "shake_y_degree";
            case 6:
                return "shake_z_degree";
            case 7:
                return "shake_x_speed";
            case 8:
                return "shake_y_speed";
            case 9:
                return "shake_z_speed";
            case 10:
                return "close_transfer";
            case 11:
                return "auto_interaction";
            case 12:
                return "popup_window_btn_click";
            case 13:
                return "popup_window_slide";
            case 14:
                return "icon_click";
            case 15:
                return "floating_click";
            case 16:
                return "notification";
            default:
                return "unknown_" + sourceType;
        }
    }

    /**
     * 封装了按钮文本的构建逻辑
     *
     * @param adInfo 广告信息
     * @param isShake 是否为摇一摇交互
     * @return 显示在按钮上的文本
     */
    public static String getButtonText(AdInfo adInfo, boolean isShake) {
        // Example: isShake true with interactionType 1 gives "摇一摇立即下载", while isShake false with a
        // null adInfo gives "点击查看详情", since isDownloadInteraction treats null as not a download.
        String[] parts = new String[]{
                (isShake ? "摇一摇" : "点击"),
                isDownloadInteraction(adInfo) ? "立即下载" : "查看详情"
        };
        return parts[0] + parts[1];
    }

    /**
     * 构建用于统计 'user_click' 事件的参数HashMap。
     * 这个方法不直接上报点击，仅用于构建参数。
     *
     * @param adInfo         广告信息
     * @param downloadPresenter 广告动作执行者（可为null）
     * @param sourceType     点击源类型
     * @return 构建好的参数HashMap
     */
    public static HashMap buildClickParams(AdInfo adInfo, DownloadPresenter downloadPresenter, int sourceType) {

        // 1. 创建HashMap来存放参数
        HashMap<String, Object> argusParams = new HashMap<>();


        // 2. 添加核心的 user_click 字段
        argusParams.put("click_area", getClickAreaName(sourceType));

        argusParams.put("click_type", "interaction");

        // These three keys are written first, so the same keys returned by the
        // TrackingParamsBuilder calls below replace them.
        argusParams.put("source_type", sourceType);

        // 3. 合并广告相关参数
        argusParams.putAll(TrackingParamsBuilder.buildParams(adInfo));

        //4. 合并Task相关参数
        if (downloadPresenter != null) {
            // Presenter parameters are merged after the ad parameters, so on a key clash the
            // presenter's value wins.
            argusParams.putAll(TrackingParamsBuilder.buildParams(downloadPresenter));
        }

        // 非按钮来源的点击视为补充点击
        if (!argusParams.containsKey("is_click_supplement")) {
            // Defaults to true for every source except 0 (button), e.g. source 1 gives true; a
            // value already put in by the merged builder parameters is kept.
            argusParams.put("is_click_supplement", sourceType != 0);
        }
        return argusParams;
    }

    /**
     * 封装了点击事件的完整处理逻辑，包括打开落地页和处理下载。
     */
    public static void handleClick(
            Activity activity,
            AdInfo adInfo,
            DownloadPresenter downloadPresenter,
            int sourceType,
            boolean needReportClick,
            boolean isShake,
            AdType adType
    ) {
        // With needReportClick false or adInfo null, reporting is skipped, but the navigation
        // below still runs.
        if (needReportClick && adInfo != null) {
            // 上报点击监播点
            reportClick(adInfo, sourceType);
            // 上报standard user_click事件
            if (adType != null && adInfo.trackBackData != null) {
                // Building and tracking share one try, so a failure in either is only logged and
                // the click still navigates.
                try {
                    HashMap<String, Object> clickParams = buildClickParams(adInfo, downloadPresenter, sourceType);
                    EventTracker.getInstance().trackUserClick(adInfo.trackBackData.requestId, adInfo.trackId, adType, clickParams);
                } catch (Exception e) {
                    TapADLogger.e("AdInteractionUtils: Error tracking standard user_click", e);
                }
            }
        }

        // Without button interaction info there is no install or download handling, only a plain
        // launch that keeps the presenter.
        if (adInfo.btnInteractionInfo == null) {
            AdActionLauncher.launch(activity, false, adInfo, downloadPresenter);
            return;
        }

        // A shake click takes the download branch even when interactionType is not 1.
        boolean takesDownloadBranch = isShake || isDownloadInteraction(adInfo);

        if (takesDownloadBranch) {
            int downloadStatus;
            if (downloadPresenter != null) {
                downloadStatus = downloadPresenter.getDownloadStatus();
            } else {
                // With no presenter the status defaults to 1, but the branch below still takes the
                // presenter == null path and never uses this value.
                downloadStatus = 1;
            }
            // The install check comes before any download state, so an installed, tracked app is
            // opened directly.
            boolean isInstalled = adInfo.appInfo != null &&
                    AppInstallUtils.isInstalledAndTracked(activity, adInfo.appInfo.packageName);

            if (isInstalled) {
                AppInstallUtils.launchApp(activity, adInfo.appInfo.packageName);
            } else if (downloadPresenter == null) {
                // With no presenter to drive a download, the launcher is used with a null
                // presenter.
                AdActionLauncher.launch(activity, false, adInfo, null);
            } else {
                // 根据 downloadStatus 创建 Event
                AppEvent event;
                // Statuses 1 (idle) and 5 (failed) start a download, 2 (downloading) is not
                // interactive and does nothing, 3 (paused) sends the PauseEvent, which resumes; every
                // other value installs when possible, otherwise restarts the download.
                switch (downloadStatus) {
                    case 1:
                    case 5:
                        event = new DownloadPresenter.StartDownloadEvent(adInfo);
                        break;
                    case 2:
                        // 不可交互 -> 无操作
                        return;
                    case 3:
                        event = new DownloadPresenter.ResumeEvent();
                        break;
                    default:
                        // Covers status 4 and any other unlisted value; DownloadedApkChecker
                        // decides between installing and restarting.
                        if (DownloadedApkChecker.check(activity, adInfo)) {
                            event = new DownloadPresenter.InstallEvent(adInfo);
                        } else {
                            event = new DownloadPresenter.RestartEvent(adInfo);
                        }
                        break;
                }

                // 统一调用事件处理器
                downloadPresenter.dispatchEvent(event);
            }
        } else {
            // Clicks that are neither shake nor download interactions open through the launcher
            // with the presenter.
            AdActionLauncher.launch(activity, false, adInfo, downloadPresenter);
        }
    }


    /**
     * Null adInfo reports nothing; a tracker object, when present, handles the report alone, and
     * otherwise the click monitor URLs filtered by source are sent with the ad's header list.
     */
    public static void reportClick(AdInfo adInfo, int source) {
        if (adInfo == null) {
            return;
        }
        TapADTrackerObject tapADTrackerObject = adInfo.tapADTrackerObject;
        if (tapADTrackerObject != null) {
            tapADTrackerObject.report(source);
        } else {
            MonitorReporter.trackEventsWithFilter(MonitorUrlFilter.filter(source, adInfo.clickMonitorUrls), null,
                    adInfo.getClickMonitorHeaderListWrapper());
        }
    }

    /**
     * 判断当前交互是否应打开落地页
     *
     * @param adInfo 广告信息
     * @return 是否打开落地页
     */
    public static boolean shouldOpenLandingPage(Context context, DownloadPresenter downloadPresenter, AdInfo adInfo) {
        // Any case that is not a download interaction (null ad, missing info, type other than 1)
        // opens the landing page.
        if (adInfo == null || adInfo.btnInteractionInfo == null || adInfo.btnInteractionInfo.interactionType != 1) {
            return true;
        }

        // Unlike handleClick, a null packageName is checked here before the install lookup.
        boolean isInstalled = adInfo.appInfo != null && adInfo.appInfo.packageName != null &&
                AppInstallUtils.isInstalledAndTracked(context, adInfo.appInfo.packageName);

        if (isInstalled) {
            return true;
        }

        // For an uninstalled download ad, the landing page opens only at status 4, e.g. status 1
        // or 3 returns false.
        if (downloadPresenter != null) {
            return downloadPresenter.getDownloadStatus() == 4;
        }

        // With no presenter, the download ad falls back to opening the landing page.
        return true;
    }

    /**
     * Null-safe at both levels; true only for interactionType 1.
     */
    public static boolean isDownloadInteraction(AdInfo adInfo) {
        return adInfo != null && adInfo.btnInteractionInfo != null && adInfo.btnInteractionInfo.interactionType == 1;
    }

}
