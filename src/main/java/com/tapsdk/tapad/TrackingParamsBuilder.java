/*
 * Builds the parameter maps attached to standard ad events, one map from the ad's fields and one
 * from its download's current state.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;
import java.util.Map;

/** The ad's and its download's fields that the standard events (user_click, ...) carry. */
public final class TrackingParamsBuilder {

    private TrackingParamsBuilder() {
    }

    public static Map<String, Object> buildParams(AdInfo adInfo) {
        Map<String, Object> params = new HashMap<>();
        // A null ad gives an empty map rather than an error.
        if (adInfo != null) {
            params.put("interaction_type", adInfo.btnInteractionInfo.interactionType);
            params.put("image_mode", adInfo.materialInfo.imageMode);
            // The package name is only added when it is non-empty.
            if (!adInfo.appInfo.packageName.isEmpty()) {
                params.put("package_name", adInfo.appInfo.packageName);
            }
        }
        return params;
    }

    public static Map<String, Object> buildParams(DownloadPresenter presenter) {
        Map<String, Object> params = new HashMap<>();
        // Both values are read when the map is built, so the map holds a snapshot that later
        // progress does not change.
        params.put("download_state", presenter.getDownloadStatus());
        params.put("download_progress", presenter.getDownloadProgress());
        return params;
    }
}
