/*
 * Accumulates analytics parameters in one raw HashMap seeded with the creation time under
 * timestamp. Each setter writes into that map and returns the same builder. build hands out a
 * copy, so later setter calls leave earlier results unchanged.
 */
package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Event builder class for creating analytics event parameters.
 * Provides a fluent API for setting common analytics parameters.
 */
public class EventBuilder {
    public final HashMap params;

    public EventBuilder() {
        this.params = new HashMap();
        this.params.put("timestamp", System.currentTimeMillis());
    }

    public EventBuilder requestId(String requestId) {
        params.put("request_id", requestId);
        return this;
    }

    public EventBuilder adType(AdType adType) {
        // A null adType stores a null value under ad_type rather than omitting the key.
        params.put("ad_type", adType != null ? adType.name() : null);
        return this;
    }

    public EventBuilder trackId(String trackId) {
        params.put("track_id", trackId);
        return this;
    }

    public EventBuilder extras(Map<String, Object> params) {
        if (params != null) {
            // Extras overwrite keys already set, including timestamp and request_id.
            this.params.putAll(params);
        }
        return this;
    }

    /**
     * Takes the value before the key, and skips null values instead of storing them.
     */
    public final EventBuilder param(Object value, String key) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    public HashMap build() {
        return new HashMap(params);
    }

    // Missing keys are looked at but not reported anywhere.
    public final void requireKeys(String... keys) {
        for (String k: keys) {
            if (!params.containsKey(k) || params.get(k) == null) {
                Objects.toString(params.get("request_id"));
            }
        }
    }
}
