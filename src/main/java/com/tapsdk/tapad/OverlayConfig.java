/*
 * Turns the overlay JSON into a plain settings object with one field per key. parse reads every
 * key with a default, so a missing key never fails, and only text that is not a JSON object
 * throws.
 */
package com.tapsdk.tapad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The animation overlay of an ad, read from its overlay JSON (AdInfo.getLottieOverlayJson()).
 * Sizes and margins are in dp, delays in ms; a delay of 0 or less is off.
 */
public final class OverlayConfig {
    public boolean enabled;
    public String animationUrl;
    public boolean rewardMode;
    public boolean fullScreen;
    public float width;
    public float height;
    public float marginX;
    public float marginY;
    public String position;
    public boolean loop;
    public long showDelay;
    public long hideDelay;
    public boolean dismissOnClick;
    public boolean pauseOnShow;

    public static OverlayConfig parse(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject o = new JSONObject(json);
        OverlayConfig config = new OverlayConfig();
        // The only key that defaults to true, so an object without it still enables the overlay.
        config.enabled = o.optBoolean("enabled", true);
        // An absent key leaves animationUrl, and likewise position, null rather than empty.
        config.animationUrl = o.optString("animation_url", null);
        config.rewardMode = o.optBoolean("reward_mode");
        config.fullScreen = o.optBoolean("full_screen");
        config.width = (float) o.optDouble("width", 0);
        config.height = (float) o.optDouble("height", 0);
        config.marginX = (float) o.optDouble("margin_x", 0);
        config.marginY = (float) o.optDouble("margin_y", 0);
        config.position = o.optString("position", null);
        config.loop = o.optBoolean("loop");
        // A missing delay reads as 0; for example {"show_delay":1500} gives showDelay 1500 and
        // hideDelay 0.
        config.showDelay = o.optLong("show_delay");
        config.hideDelay = o.optLong("hide_delay");
        config.dismissOnClick = o.optBoolean("dismiss_on_click");
        config.pauseOnShow = o.optBoolean("pause_on_show");
        return config;
    }
}
