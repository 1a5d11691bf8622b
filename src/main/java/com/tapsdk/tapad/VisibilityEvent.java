package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/** An event of an ad screen, handed to the ad through {@link AdEventHub.AdEventListener}: the ad was seen. */
public final class VisibilityEvent {
    public final int visiblePercent;
    public final long durationMillis;
    public final Map<String, Object> extras;

    public VisibilityEvent(Builder builder) {
        this.visiblePercent = builder.visiblePercent;
        this.durationMillis = builder.durationMillis;
        // The builder's own map, not a copy: extra calls on the builder later also change events
        // already built.
        this.extras = builder.extras;
    }

    public static final class Builder {
        public int visiblePercent;
        public long durationMillis;
        public final HashMap<String, Object> extras = new HashMap<>();

        /** The value comes first and the key second. */
        public Builder extra(Object value, String key) {
            // A repeated key replaces the earlier value.
            extras.put(key, value);
            return this;
        }
    }
}
