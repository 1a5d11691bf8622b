package com.tapsdk.tapad.internal.tracker;

import android.view.View;

import com.tapsdk.tapad.MonitorReporter;

import java.util.HashMap;

/**
 * An exposure tracker that an ad's data may name (a URL taking the shown view's size); the screens report through it
 * when it is enabled, and through the ad's view monitor URLs otherwise. No ad data here names one, so
 * TapADTrackerObject has none.
 */
public final class ExposureTrackerObject {
    public boolean enabled;
    public String trackInfo;
    public View trackedView;
    /** Its rules of a valid exposure: how long the ad must be seen, its video played, its area shown (ms). */
    public boolean timeRuleEnabled, videoRuleEnabled, areaRuleEnabled;
    public long timeRuleDuration, videoRuleDuration, areaRuleDuration;

    public void startTracking(View view) {
        trackedView = view;
    }

    public void report(String url, HashMap<String, String> extra, HashMap<String, String> viewInfo) {
        HashMap<String, String> params = new HashMap<>(viewInfo);
        if (extra != null) {
            params.putAll(extra);
        }
        MonitorReporter.trackEvent(url, params, null);
    }

    /** The exposure of the view being tracked. */
    public void reportExposure() {
        report(trackInfo, null, viewInfo(trackedView));
    }

    public static HashMap<String, String> viewInfo(View view) {
        HashMap<String, String> info = new HashMap<>();
        info.put("width", String.valueOf(view.getWidth()));
        info.put("height", String.valueOf(view.getHeight()));
        return info;
    }
}
