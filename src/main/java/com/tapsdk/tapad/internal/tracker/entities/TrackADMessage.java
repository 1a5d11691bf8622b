package com.tapsdk.tapad.internal.tracker.entities;

import java.util.HashMap;
import java.util.List;

/**
 * One monitor URL for the TrackerThread: its data (query parameters), its DynamicHeaders and its
 * macros (each key of params is replaced in the URL by its value).
 */
public final class TrackADMessage {
    /**
     * One instance shared by every message that uses it, so anything put into it reaches all of
     * them.
     */
    public static final HashMap DEFAULT_PARAMS = new HashMap();

    public final String url;
    public final HashMap data;
    public final List headers;
    public final HashMap params;

    /**
     * Stores the given maps and list as passed, without copying.
     */
    public TrackADMessage(String url, HashMap data, List headers, HashMap params) {
        this.url = url;
        this.data = data;
        this.headers = headers;
        this.params = params;
    }
}
