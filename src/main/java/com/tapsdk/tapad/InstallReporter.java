/*
 * Both overloads set the event's ids on an EventBuilder and pass it to send, which adds package,
 * duration, method and trigger source and tracks one event. The first takes its ids from a
 * DownloadSource and adds the ad type and a verified extra. The second has neither, so its extras
 * are null.
 */
package com.tapsdk.tapad;

import java.util.HashMap;

/** Reports that an app an ad led to is installed, with how it was found and how long it took. */
public final class InstallReporter {

    public static void report(long durationMs, AdType adType, DownloadSource source, String packageName,
                              String method, String triggerSource, boolean verified) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("verified", verified);
        send(new EventBuilder().requestId(source.requestId).trackId(source.trackId).adType(adType), packageName,
                durationMs, method, triggerSource, extras);
    }

    public static void report(String requestId, String trackId, String packageName, long durationMs, String method,
                              String triggerSource) {
        send(new EventBuilder().requestId(requestId).trackId(trackId), packageName, durationMs, method, triggerSource,
                null);
    }

    private static void send(EventBuilder builder, String packageName, long durationMs, String method,
                             String triggerSource, HashMap<String, Object> extras) {
        EventTracker tracker = EventTracker.getInstance();
        // Checked on each call: while the tracker is disabled, the event is not built and nothing
        // is tracked.
        if (tracker.enabled) {
            // app_install_success
            tracker.track("b7d26857", builder.param(packageName, "package_name")
                    .param(durationMs, "install_duration").param(method, "install_method")
                    .param(triggerSource, "trigger_source").extras(extras).build());
        }
    }
}
