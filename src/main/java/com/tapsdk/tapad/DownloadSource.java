/*
 * Captures an ad's package name, request id, track id and ad type, builds them from an AdInfo, and
 * round-trips them through a compact JSON object with the keys pkg, rid, tid and adt.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/** Which ad an install comes from, kept as JSON and carried in intents until the install is seen. */
public final class DownloadSource implements Serializable {
    public String packageName;
    public String requestId;
    public String trackId;
    public AdType adType;
    /** Monitor URLs of a finished install, with their headers; the ads carry none so far. */
    public List<String> trackingUrls;
    public List<DynamicHeader> headers;

    public static DownloadSource from(AdInfo adInfo, AdType adType) {
        DownloadSource source = new DownloadSource();
        // A null appInfo or trackBackData leaves the matching field null instead of failing.
        source.packageName = adInfo.appInfo != null ? adInfo.appInfo.packageName : null;
        source.requestId = adInfo.trackBackData != null ? adInfo.trackBackData.requestId : null;
        source.trackId = adInfo.trackId;
        source.adType = adType;
        return source;
    }

    public static DownloadSource fromJson(JSONObject json) {
        String pkg = json.optString("pkg", null);
        // Without a package name the JSON is rejected and null is returned; the other keys may be
        // absent.
        if (pkg == null) {
            return null;
        }
        DownloadSource source = new DownloadSource();
        source.packageName = pkg;
        source.requestId = json.optString("rid", null);
        source.trackId = json.optString("tid", null);
        String adType = json.optString("adt", null);
        // The stored name must match an AdType constant; an unknown name makes valueOf throw
        // IllegalArgumentException.
        source.adType = adType != null ? AdType.valueOf(adType) : null;
        return source;
    }

    public JSONObject toJson() throws JSONException {
        // Null fields are put as null, which Android's JSONObject treats as removing the key, so
        // fromJson reads them back as null.
        return new JSONObject().put("pkg", packageName).put("rid", requestId).put("tid", trackId)
                .put("adt", adType != null ? adType.name() : null);
    }
}
