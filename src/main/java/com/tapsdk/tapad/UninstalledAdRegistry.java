package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the ads whose APK is downloaded but not installed yet, under "uninstalled_ad_info" in the
 * SDK's settings; an install clears it.
 */
public final class UninstalledAdRegistry {

    /**
     * Synchronized so two adds cannot read the same list and one overwrite the other's entry.
     */
    public static synchronized void add(UninstalledAdInfo info) {
        PreferenceManager prefs = PreferenceManager.getInstance();
        try {
            Object stored = prefs.get("uninstalled_ad_info", String.class, 2);
            // With nothing stored the list starts empty; any failure, such as stored text that is
            // not a JSON array, is logged and nothing is written.
            JSONArray list = new JSONArray(stored != null ? (String) stored : "[]");
            list.put(new JSONObject().put("pkg", info.adInfo.appInfo.packageName).put("track_id", info.adInfo.trackId)
                    .put("file_path", info.filePath).put("time", System.currentTimeMillis()));
            prefs.put("uninstalled_ad_info", list.toString(), 2);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("UninstalledAdRegistry: "));
        }
    }
}
