/*
 * Routes clicks on a splash ad's button and on its optional hot-zone view. bindClickListeners
 * attaches lambdas that forward to onButtonClick or onHotZoneClick. Both handlers read the current
 * ClickTracker from the SplashClickHandler's owner at click time. A button click only forwards to
 * that tracker. A hot-zone click reports tracking and monitor events itself, then hands the ad to
 * AdInteractionUtils.handleClick and notifies the tracker's listener.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * 开屏热区/按钮点击绑定。
 *
 */
public final class AdClickBinder {

    /**
     * 绑定按钮和热区的点击监听器。
     */
    public static void bindClickListeners(View clickButton, View hotZoneView,
                                    AdInfo adInfo, String splashType,
                                    SplashClickHandler context) {
        // If the button's context yields no Activity, neither listener is set, so both views keep
        // whatever listeners they had before; the hot-zone handler needs that Activity to open the
        // ad.
        Activity activity = ActivityExclusions.getActivity(
                clickButton.getContext());
        if (activity == null) {
            return;
        }

        // The lambda captures context rather than a ClickTracker, so each click reads
        // owner.clickHandler afresh and picks up a handler set or replaced after binding.
        clickButton.setOnClickListener(
                v -> onButtonClick(context, adInfo, splashType, v));

        if (hotZoneView != null) {
            // When adInfo is null or its button interaction info is not clickable, the listener is
            // null, and setting it clears any earlier hot-zone listener.
            View.OnClickListener hotZoneListener =
                    InteractionChecker.isComponentClickable(
                            adInfo != null
                                    ? adInfo.btnInteractionInfo
                                    : null)
                            ? v -> onHotZoneClick(
                                    context, activity, adInfo,
                                    splashType, v)
                            : null;
            hotZoneView.setOnClickListener(hotZoneListener);
        }

    }

    /** 按钮点击。 */
    public static void onButtonClick(ClickContext context,
                                       AdInfo adInfo, String splashType,
                                       View view) {
        // A disabled button swallows the click without any tracking or callback.
        if (!view.isEnabled()) {
            return;
        }
        // The context must be a SplashClickHandler; any other ClickContext fails this cast with
        // ClassCastException.
        ClickTracker current =
                ((SplashClickHandler) context).owner.clickHandler;
        if (current != null) {
            current.handleButtonClick(adInfo, splashType);
        }
    }

    /** 热区点击。 */
    public static void onHotZoneClick(
            ClickContext context, Activity activity,
            AdInfo adInfo, String splashType, View view) {
        ClickTracker current =
                ((SplashClickHandler) context).owner.clickHandler;
        if (current == null || adInfo == null || activity == null) {
            return;
        }

        // 点击追踪
        if (adInfo.trackBackData != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("click_area", "hot_zone");
            params.put("click_type", "hot_area");
            params.put("splash_type", splashType);
            // The builder's parameters are merged last, so a key it also returns overwrites the
            // three set above.
            params.putAll(TrackingParamsBuilder.buildParams(adInfo));
            EventTracker.getInstance().trackUserClick(
                    adInfo.trackBackData.requestId,
                    adInfo.trackId,
                    AdType.SplashAd, params);
        }

        // TapAD tracker object 上报（优先）
        TapADTrackerObject trackerObject = adInfo.tapADTrackerObject;
        // Only one of the two click reports is sent: the tracker object when present, otherwise
        // the filtered click monitor URLs.
        if (trackerObject != null) {
            trackerObject.report(1);
        } else {
            MonitorReporter.trackEventsWithFilter(
                    MonitorUrlFilter.filter(
                            1, adInfo.clickMonitorUrls),
                    null,
                    adInfo.getClickMonitorHeaderListWrapper());
        }

        // 处理广告点击
        AdInteractionUtils.handleClick(
                activity, adInfo, current.downloadPresenter,
                1, false, false, null);

        // 通知点击回调
        ClickTracker.Listener listener =
                current.listener;
        // The listener hears of the click only after tracking and click handling have run.
        if (listener != null) {
            listener.onAdClick();
        }
    }

    public interface ClickContext {
    }
}
