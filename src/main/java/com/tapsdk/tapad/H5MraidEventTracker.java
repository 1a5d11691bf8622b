package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import java.util.HashMap;

/**
 * The ids sent with every MRAID event of a playable page, and the page's last audio volume and exposure.
 */
public final class H5MraidEventTracker {
    public final String requestId;
    public final String trackId;
    public final String adType;
    public float volumePercentage;
    public float exposedPercentage;

    public H5MraidEventTracker(String requestId, String trackId, String adType) {
        this.requestId = requestId;
        this.trackId = trackId;
        this.adType = adType;
    }

    /** mraid_api_call of the exit API, with the user's action and the exit data. */
    public void trackGoogleExitApi(String userAction, String exitData) {
        // Any failure is logged and swallowed, so the page's exit call never throws.
        try {
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("request_id", requestId);
            eventData.put("track_id", trackId);
            eventData.put("ad_type", adType);
            eventData.put("api_method", "googleExitApiExit");
            eventData.put("user_action", userAction);
            eventData.put("exit_data", exitData);
            EventTracker.getInstance().track("f5bd3c3e", eventData);
        } catch (Exception e) {
            TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
        }
    }
}
