/*
 * Immutable feedback settings copied from a Builder: two labels with defaults, and the extras as
 * an unmodifiable copy, so later Builder changes don't reach the config.
 */
package com.tapsdk.tapad;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FeedbackConfig {
    public final String primaryLabel;
    public final String closeLabel;
    public final Map<String, Object> extras;

    public FeedbackConfig(Builder builder) {
        this.primaryLabel = builder.primaryLabel;
        this.closeLabel = builder.closeLabel;
        this.extras = Collections.unmodifiableMap(new HashMap<>(builder.extras));
    }

    public static final class Builder {
        public String primaryLabel = "user_manual";
        public String closeLabel = "close_button";
        public final HashMap<String, Object> extras = new HashMap<>();

        /**
         * The first argument is stored as the value under the second, the key; a null value is
         * skipped and a repeated key replaces the earlier entry.
         */
        public Builder putExtra(String value, String key) {
            if (value != null) {
                extras.put(key, value);
            }
            return this;
        }
    }
}
