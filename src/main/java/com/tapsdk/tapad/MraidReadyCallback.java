/*
 * When called back, sends one readiness tracking event built from the view's event tracker's
 * request id, track id and ad type, plus fixed version and environment details; the value passed
 * in is not used.
 */
package com.tapsdk.tapad;

import android.webkit.ValueCallback;

import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.log.TapADLogger;

import java.util.HashMap;

/**
 * Callback invoked when mraid environment is ready.
 */
public final class MraidReadyCallback implements ValueCallback<String> {

    public final MRAIDWebView view;

    public MraidReadyCallback(MRAIDWebView view) {
        this.view = view;
    }

    @Override
    public void onReceiveValue(String value) {
        // Without an event tracker on the view, nothing is sent.
        if (view.mraidEventTracker != null) {
            HashMap<String, Object> environmentDetails = new HashMap<>();
            environmentDetails.put("version", "3.0");
            environmentDetails.put("sdk", "TapAD");
            environmentDetails.put("sdkVersion", "1.0");

            H5MraidEventTracker tracker = view.mraidEventTracker;
            try {
                HashMap<String, Object> params = new HashMap<>();
                params.put("request_id", tracker.requestId);
                params.put("track_id", tracker.trackId);
                params.put("ad_type", tracker.adType);
                params.put("mraid_version", "3.0");
                params.put("environment_details", environmentDetails);
                EventTracker.getInstance().track("9369bff3", params);
            } catch (Exception e) {
                TapADLogger.e("H5MraidEventTracker: Error tracking mraid_ready", e);
            }
        }
    }
}
