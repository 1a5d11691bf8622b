package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/** An event of an ad screen, handed to the ad through {@link AdEventHub.AdEventListener}: the ad is shown. */
public final class AdShowEvent {
    public final Map<String, Object> params;
    public final Map<String, Object> extras;

    /**
     * The event keeps the builder's own maps, not copies, so puts on the builder after this still
     * show in the event.
     */
    public AdShowEvent(Builder builder) {
        this.params = builder.params;
        this.extras = builder.extras;
    }

    public static final class Builder {
        public AdType adType;
        public final HashMap<String, Object> params = new HashMap<>();
        public final HashMap<String, Object> extras = new HashMap<>();
    }
}
