package com.tapsdk.tapad.internal.tracker;

import android.view.View;

import com.tapsdk.tapad.ExposureMonitor;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.util.HashMap;

/**
 * The exposure tracker that an ad's data may name (a URL taking the shown view's size); the screens report through it
 * when it is enabled, and through the ad's view monitor URLs otherwise. Once it tracks a view, the view seen for the
 * time rule's duration (a second without one) is its valid show, which runs the ad's visibility callback.
 */
public final class ExposureTrackerObject {
    public final TapADTrackerObject owner;
    public boolean enabled;
    public String trackInfo;
    public View trackedView;
    /** Its rules of a valid exposure: how long the ad must be seen, its video played, its area shown (ms). */
    public boolean timeRuleEnabled, videoRuleEnabled, areaRuleEnabled;
    public long timeRuleDuration, videoRuleDuration, areaRuleDuration;
    private ExposureMonitor monitor;

    public ExposureTrackerObject(TapADTrackerObject owner, TapAdResp.ExposureTracker data) {
        this.owner = owner;
        enabled = data.getEnabled();
        trackInfo = data.getTrackInfo();
        timeRuleEnabled = data.getTimeRule().getEnabled();
        timeRuleDuration = data.getTimeRule().getDurationMs();
        videoRuleEnabled = data.getVideoRule().getEnabled();
        videoRuleDuration = data.getVideoRule().getDurationMs();
        areaRuleEnabled = data.getAreaRule().getEnabled();
        areaRuleDuration = data.getAreaRule().getDurationMs();
    }

    /**
     * Any earlier monitor is stopped first, so only one watches. When the tracker is disabled,
     * only the view is recorded and no monitor runs.
     */
    public void startTracking(View view) {
        trackedView = view;
        if (monitor != null) {
            monitor.stop();
        }
        if (enabled) {
            monitor = new ExposureMonitor(view, () -> {
                // The callback is read at the valid show, so one set after startTracking still
                // runs.
                Runnable callback = owner.visibilityCallback;
                if (callback != null) {
                    callback.run();
                }
            });
            // The time rule replaces the monitor's default only when it is enabled and positive.
            monitor.validMillis = timeRuleEnabled && timeRuleDuration > 0 ? timeRuleDuration : monitor.validMillis;
            monitor.start();
        }
    }

    public void report(String url, HashMap<String, String> extra, HashMap<String, String> viewInfo) {
        // A copy, so the caller's view info stays unchanged; extra values win on equal keys.
        HashMap<String, String> params = new HashMap<>(viewInfo);
        if (extra != null) {
            params.putAll(extra);
        }
        MonitorReporter.trackEvent(url, params, null);
    }

    /** The exposure of the view being tracked. */
    public void reportExposure() {
        // startTracking must have set trackedView first, because viewInfo reads its size.
        report(trackInfo, null, viewInfo(trackedView));
    }

    public static HashMap<String, String> viewInfo(View view) {
        HashMap<String, String> info = new HashMap<>();
        info.put("width", String.valueOf(view.getWidth()));
        info.put("height", String.valueOf(view.getHeight()));
        return info;
    }
}
