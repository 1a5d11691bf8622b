/*
 * Reports one shortcut pin attempt as a tracking event. buildShortcutParams turns the request plan
 * and config into base parameters; reportShortcut adds the attempt number, elapsed time and either
 * the pin result or the caller's fallback status and error, then the request and track ids, and
 * sends the map through EventTracker.
 */
package com.tapsdk.tapad;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 快捷方式事件上报工具
 */
public final class ShortcutReporter {

    public static HashMap<String, Object> buildShortcutParams(RequestParams plan,
                                                              ShortcutConfig config) {
        HashMap<String, Object> params = new HashMap<>();
        // template_id is 0 when config is null; the plan's string fields below are added only when
        // non-empty, while timeout_ms is always added for a non-null plan.
        params.put("template_id", config == null ? 0 : config.id);
        if (plan != null) {
            if (!TextUtils.isEmpty(plan.shortcutId)) params.put("shortcut_id", plan.shortcutId);
            if (!TextUtils.isEmpty(plan.landingUrl)) params.put("shortcut_target_url", plan.landingUrl);
            if (!TextUtils.isEmpty(plan.shortcutName)) params.put("shortcut_label", plan.shortcutName);
            if (!TextUtils.isEmpty(plan.iconUrl)) params.put("shortcut_icon_url", plan.iconUrl);
            params.put("timeout_ms", plan.timeoutMs);
        }
        return params;
    }

    public static void reportShortcut(RequestParams plan,
                                      ShortcutConfig config,
                                      String trackId,
                                      ShortcutPinResult result,
                                      int attempt,
                                      Long elapsedMs,
                                      String statusOverride,
                                      String errorMessage) {
        HashMap<String, Object> params = buildShortcutParams(plan, config);
        params.put("shortcut_attempt", attempt);
        if (elapsedMs != null) params.put("shortcut_elapsed_ms", elapsedMs);
        if (result != null) {
            // The result's shortcutId replaces any shortcut_id taken from the plan.
            params.put("shortcut_id", result.shortcutId);
            // ALREADY_PINNED counts as success, so shortcut_result is "success" for both;
            // shortcut_status keeps the exact code in lower case, such as "already_pinned".
            boolean success = result.resultCode == ResultCode.SUCCESS || result.resultCode == ResultCode.ALREADY_PINNED;
            params.put("shortcut_result", success ? "success" : "failed");
            params.put("shortcut_status", result.resultCode.name().toLowerCase());
            params.put("shortcut_source", result.source.name().toLowerCase());
            params.put("shortcut_verified_pinned", result.verifiedPinned);
            if (!TextUtils.isEmpty(result.errorMessage)) params.put("error_message", result.errorMessage);
        } else {
            // Without a result the attempt is always reported as failed; statusOverride and
            // errorMessage are read only in this branch.
            params.put("shortcut_result", "failed");
            if (!TextUtils.isEmpty(statusOverride)) params.put("shortcut_status", statusOverride);
            if (!TextUtils.isEmpty(errorMessage)) params.put("error_message", errorMessage);
        }
        EventTracker eventTracker2 = EventTracker.getInstance();
        String requestId = null;
        // request_id is added only when the plan exists and carries a non-empty id.
        if (!TextUtils.isEmpty(plan == null ? null : plan.requestId)) {
            requestId = (plan != null ? plan.requestId : null);
            params.put("request_id", requestId);
        }
        if (!TextUtils.isEmpty(trackId)) params.put("track_id", trackId);
        eventTracker2.track("ee3a221b", params);
    }
}
