package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server switches: the values that the ad server's config responses put here, read with a default
 * for the ones it did not send.
 */
public final class RemoteConfig {
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * The value under key as the given type (numbers are converted; for Boolean, non-zero is true),
     * or defaultValue when it is unset or of another type.
     */
    public static Object get(String key, Class<?> type, Object defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class) return n.intValue();
            if (type == Long.class) return n.longValue();
            if (type == Boolean.class) return n.intValue() != 0;
        }
        return type.isInstance(value) ? value : defaultValue;
    }
}
