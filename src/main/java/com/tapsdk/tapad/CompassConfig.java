package com.tapsdk.tapad;

import java.util.List;

/** The observability config from the server: endpoints, the events to send, and the batch size. */
public final class CompassConfig {
    /**
     * Public mutable fields, filled in as parsed; nothing is copied or checked here.
     */
    public List<String> endpoints;
    public List<String> events;
    public int interval;
}
