/*
 * Carries one click of an ad screen to its ad. A Builder collects the click source and the
 * optional strings and extras, and the constructor copies each field over once; the event and the
 * builder then refer to the same extras map.
 */
package com.tapsdk.tapad;

import java.util.HashMap;

/** An event of an ad screen, handed to the ad through {@link AdEventHub.AdEventListener}: a click, where and how. */
public final class ActivationEvent {
    public final int clickSource;
    public final String source;
    public final String area;
    public final String action;
    public final String scene;
    public final HashMap<String, Object> extras;

    public ActivationEvent(Builder builder) {
        this.clickSource = builder.clickSource;
        this.source = builder.source;
        this.area = builder.area;
        this.action = builder.action;
        this.scene = builder.scene;
        this.extras = builder.extras;
    }

    public static final class Builder {
        public final int clickSource;
        public String source;
        public String area;
        public String action;
        public String scene;
        public HashMap<String, Object> extras;

        /**
         * The click source is the only part the builder requires; every other field stays null
         * until it is assigned.
         */
        public Builder(int clickSource) {
            this.clickSource = clickSource;
        }
    }
}
