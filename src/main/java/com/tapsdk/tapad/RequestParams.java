/*
 * Copies a ShortcutAction's fields into final fields, together with the click monitors, the
 * interaction type and the request id.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * What to pin for an ad: the shortcut action's target, labels and icon, with the ad's click
 * monitors reported when the pin starts.
 */
public final class RequestParams {
    /**
     * Holds its own copy of the click monitor URLs. It stays empty when none are given, so it is
     * never null.
     */
    public final List<String> startMonitorUrls = new ArrayList<>();
    /**
     * Shared with the caller, not copied, and may be null.
     */
    public final List<DynamicHeader> startMonitorHeaders;
    public final String iconUrl;
    public final String landingUrl;
    public final int interactionType;
    public final String shortcutId;
    public final String shortcutName;
    public final String shortLabel;
    public final String longLabel;
    public final List<String> successMonitorUrls;
    /**
     * Always true; no constructor argument sets it.
     */
    public final boolean delegateToDefaultLauncher = true;
    public final String requestId;
    public final long timeoutMs;

    /**
     * action must not be null, since its fields are read without a check.
     */
    public RequestParams(ShortcutAction action, List<String> clickMonitorUrls, List<DynamicHeader> clickMonitorHeaders,
                         int interactionType, String requestId) {
        if (clickMonitorUrls != null) {
            startMonitorUrls.addAll(clickMonitorUrls);
        }
        this.startMonitorHeaders = clickMonitorHeaders;
        this.iconUrl = action.iconUrl;
        this.landingUrl = action.targetUrl;
        this.interactionType = interactionType;
        this.shortcutId = action.shortcutId;
        // Takes the short label too, so shortcutName and shortLabel always hold the same string.
        this.shortcutName = action.shortLabel;
        this.shortLabel = action.shortLabel;
        this.longLabel = action.longLabel;
        // Same list object as the action's.
        this.successMonitorUrls = action.successMonitorUrls;
        this.requestId = requestId;
        this.timeoutMs = action.timeoutMs;
    }
}
