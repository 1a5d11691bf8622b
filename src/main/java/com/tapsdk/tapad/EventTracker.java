/*
 * Collects SDK observability events under fixed event ids and forwards each one to every
 * registered ObservabilityTracker. track queues an event with its time while trackersReady is
 * false and otherwise dispatches it at once. Each typed method below assembles a property map with
 * EventBuilder and goes through track. The trackers list and the pending queue use concurrent
 * collections, so they can be filled and read from different threads.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's observability events. Each event id is the hex md5 of the event name, characters 12 to
 * 20. Events tracked before TapAdImpl.initObservability adds the trackers are queued, and replayed
 * there.
 */
public final class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public volatile boolean enabled;
    public boolean debug;
    public Context context;
    public EventStorage storage;
    /**
     * Copy-on-write: dispatch iterates a snapshot, so a tracker added meanwhile only sees later
     * events.
     */
    public final List<ObservabilityTracker> trackers = new CopyOnWriteArrayList<>();
    /**
     * Each entry keeps its name, its properties and the wall-clock time it was queued, in arrival
     * order.
     */
    public final Queue<PendingEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Volatile, so once another thread sets it, track dispatches instead of queueing.
     */
    public volatile boolean trackersReady;

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(String eventId, Map<String, Object> props) {
        // Null props become an empty map, so queued events and trackers never see null properties.
        Map<String, Object> properties = props != null ? props : new HashMap<>();
        if (!trackersReady) {
            pendingEvents.add(new PendingEvent(eventId, properties, System.currentTimeMillis()));
        } else {
            dispatch(eventId, properties);
        }
    }

    /**
     * Calls every tracker in list order with the same map; with no trackers the event is dropped.
     */
    public void dispatch(String name, Map<String, Object> props) {
        for (ObservabilityTracker tracker : trackers) {
            tracker.track(name, props);
        }
    }

    /** user_click */
    public void trackUserClick(String trackBackData, String trackId, AdType adType, Map extras) {
        // EventBuilder.param takes the value first and the key second; the trackBackData argument
        // is passed as the request id.
        track("b0b1c4bd", new EventBuilder().requestId(trackBackData).trackId(trackId).adType(adType)
                .extras(extras).build());
    }

    /** exposure_valid */
    public void trackExposure(String trackBackData, String trackId, int visiblePercent, long durationMs, Map extras) {
        track("7a35dbeb", new EventBuilder().requestId(trackBackData).trackId(trackId)
                .param(visiblePercent, "visible_percent").param(durationMs, "exposure_duration_ms")
                .extras(extras).build());
    }

    /** ad_shown */
    public void trackRender(AdType adType, AdInfo adInfo, Map extras) {
        // adInfo must be non-null; its request id comes from trackBackData and is null when that
        // is absent.
        track("43218a30", new EventBuilder().requestId(adInfo.trackBackData != null ? adInfo.trackBackData.requestId : null)
                .trackId(adInfo.trackId).adType(adType).extras(extras).build());
    }

    /** exposure_origin */
    public void trackOriginExposure(String trackBackData, String trackId, Map extras) {
        track("4d235817", new EventBuilder().requestId(trackBackData).trackId(trackId).extras(extras).build());
    }

    /** dialog_show */
    public void trackDialogEvent(String trackBackData, String trackId, String dialogType, String dialogId,
                                 String action, boolean shown, Map extras) {
        // The dialog type, dialog id, action and shown flag ride alongside the request and track
        // ids.
        track("928e4163", new EventBuilder().requestId(trackBackData).trackId(trackId)
                .param(dialogType, "dialog_type").param(dialogId, "dialog_id").param(action, "action")
                .param(shown, "shown").extras(extras).build());
    }

    /** dialog_click */
    public void trackEvent(String trackBackData, String trackId, String dialogType, String dialogId, String action,
                           String buttonText, String result, Long durationMs, Map extras) {
        // durationMs is boxed and may be null; DismissHandler passes the time since the dialog was
        // shown, with action dismiss and null button text and result.
        track("62dfee1f", new EventBuilder().requestId(trackBackData).trackId(trackId)
                .param(dialogType, "dialog_type").param(dialogId, "dialog_id").param(action, "action")
                .param(buttonText, "button_text").param(result, "result").param(durationMs, "duration_ms")
                .extras(extras).build());
    }

    /** permission_grant */
    public void trackPermissionGrant(String requestId, String trackId, String permissionGroup, String permission,
                                     boolean granted, long responseTimeMs, String grantResult) {
        // Pairs with trackPermissionRequest: this carries the outcome, the granted flag, the raw
        // result string and how long the answer took.
        track("8ef9b1d2", new EventBuilder().requestId(requestId).trackId(trackId)
                .param(permissionGroup, "permission_group").param(permission, "permission")
                .param(granted, "granted").param(responseTimeMs, "response_time_ms")
                .param(grantResult, "grant_result").build());
    }

    /** permission_request */
    public void trackPermissionRequest(String permissionGroup, String permission) {
        // Carries no request or track id, only the permission group and name.
        track("740edcbc", new EventBuilder().param(permissionGroup, "permission_group")
                .param(permission, "permission").build());
    }

    /** compliance_show */
    public void trackComplianceShow(String requestId, String trackId, List<String> items) {
        // The whole list of compliance items goes in as one property value.
        track("f3ffaeb5", new EventBuilder().requestId(requestId).trackId(trackId)
                .param(items, "compliance_items").build());
    }

    /** privacy_policy_click */
    public void trackPrivacyPolicyClick(String requestId, String trackId, String url) {
        track("13296cb7", new EventBuilder().requestId(requestId).trackId(trackId).param(url, "url").build());
    }

    /** permission_info_click */
    public void trackPermissionInfoClick(String requestId, String trackId, String url) {
        track("d209faff", new EventBuilder().requestId(requestId).trackId(trackId).param(url, "url").build());
    }

    public static final class PendingEvent {
        public final String name;
        public final Map<String, Object> properties;
        /**
         * Wall-clock milliseconds at which the event was queued, not when it is finally
         * dispatched.
         */
        public final long cacheTime;

        public PendingEvent(String name, Map<String, Object> properties, long cacheTime) {
            this.name = name;
            this.properties = properties;
            this.cacheTime = cacheTime;
        }
    }
}
