/*
 * Parses an ad's extension JSON into an immutable shortcut description. parse walks root.ad_action
 * and requires a create_shortcut or pin_shortcut type, a non-blank target_url, and a shortcut
 * object with a non-blank id and short_label. When any of these is missing, or the JSON fails to
 * parse, it returns the shared disabled EMPTY instance. parse sets enabled only on success.
 */
package com.tapsdk.tapad;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShortcutAction {

    /**
     * Disabled default with blank strings, the 45000 ms default timeout and no monitor URLs; parse
     * returns this same instance for every rejected input.
     */
    public static final ShortcutAction EMPTY = new ShortcutAction(
            false,
            "",
            "",
            "",
            "",
            "",
            "",
            45_000L,
            Collections.emptyList()
    );

    public final boolean enabled;

    @NonNull
    public final String targetUrl;

    @NonNull
    public final String iconUrl;

    @NonNull
    public final String shortcutId;

    @NonNull
    public final String shortLabel;

    @NonNull
    public final String longLabel;

    @NonNull
    public final String disabledMessage;

    public final long timeoutMs;

    @NonNull
    public final List<String> successMonitorUrls;

    public ShortcutAction(
            boolean enabled,
            @NonNull String targetUrl,
            @NonNull String iconUrl,
            @NonNull String shortcutId,
            @NonNull String shortLabel,
            @NonNull String longLabel,
            @NonNull String disabledMessage,
            long timeoutMs,
            List<String> successMonitorUrls
    ) {
        this.enabled = enabled;
        this.targetUrl = targetUrl;
        this.iconUrl = iconUrl;
        this.shortcutId = shortcutId;
        this.shortLabel = shortLabel;
        this.longLabel = longLabel;
        this.disabledMessage = disabledMessage;
        // Negative timeouts fall back to 45000 ms, while zero is kept; for example, -5 becomes
        // 45000.
        this.timeoutMs = timeoutMs < 0 ? 45_000L : timeoutMs;
        // Copies the list into an unmodifiable one, so later changes to the caller's list do not
        // show through; null becomes an empty list.
        this.successMonitorUrls = successMonitorUrls == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(successMonitorUrls));
    }

    @NonNull
    public static ShortcutAction parse(String originExt) {
        if (TextUtils.isEmpty(originExt)) {
            return EMPTY;
        }
        try {
            JSONObject root = new JSONObject(originExt);
            JSONObject adAction = root.optJSONObject("ad_action");
            if (adAction == null) {
                return EMPTY;
            }

            // The type is trimmed before the comparison, so " pin_shortcut " still matches.
            String type = trimOrEmpty(adAction.optString("type", ""));
            if (!"create_shortcut".equals(type) && !"pin_shortcut".equals(type)) {
                return EMPTY;
            }

            JSONObject shortcut = adAction.optJSONObject("shortcut");
            if (shortcut == null) {
                return EMPTY;
            }

            // target_url is read from ad_action, not from the shortcut object. Whitespace-only
            // values trim to empty and fail the check below.
            String targetUrl = optTrimmedString(adAction, "target_url");
            String shortcutId = optTrimmedString(shortcut, "id");
            String shortLabel = optTrimmedString(shortcut, "short_label");
            if (TextUtils.isEmpty(targetUrl)
                    || TextUtils.isEmpty(shortcutId)
                    || TextUtils.isEmpty(shortLabel)) {
                return EMPTY;
            }

            String iconUrl = optTrimmedString(shortcut, "icon_url");
            String longLabel = optTrimmedString(shortcut, "long_label");
            String disabledMessage = optTrimmedString(shortcut, "disabled_message");
            // timeout_ms defaults to 45000 when absent, and the constructor replaces a negative
            // value.
            long timeoutMs = shortcut.optLong("timeout_ms", 45_000L);
            List<String> successMonitorUrls = extractSuccessMonitorUrls(
                    shortcut.optJSONArray("success_monitor_urls")
            );

            return new ShortcutAction(
                    true,
                    trimOrEmpty(targetUrl),
                    trimOrEmpty(iconUrl),
                    trimOrEmpty(shortcutId),
                    trimOrEmpty(shortLabel),
                    trimOrEmpty(longLabel),
                    trimOrEmpty(disabledMessage),
                    timeoutMs,
                    successMonitorUrls
            );
        } catch (Exception ignored) {
            return EMPTY;
        }
    }

    @NonNull
    private static List<String> extractSuccessMonitorUrls(JSONArray array) {
        // Blank entries are dropped after trimming; for example, ["", " a "] yields ["a"].
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String url = trimOrEmpty(array.optString(i, ""));
            if (!TextUtils.isEmpty(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    @NonNull
    public static String optTrimmedString(@NonNull JSONObject object, @NonNull String key) {
        // Absent and empty values both come back as an empty string. Other values are trimmed, so
        // a whitespace-only value also ends up empty.
        String value = object.optString(key, null);
        return TextUtils.isEmpty(value) ? "" : value.trim();
    }

    @NonNull
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
