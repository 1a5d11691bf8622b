package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server switches: the values that the ad server's config responses put here, read with a default
 * for the ones it did not send. They are cached, and the cache is loaded again at the next init.
 */
public final class RemoteConfig {
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences("tapad_dynamic_params", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Cached values overwrite same-named ones in memory, and keys absent from the cache are
        // kept.
        values.putAll(cache(context).getAll());
    }

    public static void update(Context context, Map<String, Long> params) {
        // Memory is updated at once. apply writes the cache in the background.
        values.putAll(params);
        SharedPreferences.Editor editor = cache(context).edit();
        for (Map.Entry<String, Long> param : params.entrySet()) {
            editor.putLong(param.getKey(), param.getValue());
        }
        editor.apply();
    }

    /**
     * The value under key as the given type (numbers are converted; for Boolean, non-zero is true),
     * or defaultValue when it is unset or of another type.
     */
    public static Object get(String key, Class<?> type, Object defaultValue) {
        Object value = values.get(key);
        // Values arrive as Longs, so numbers are converted. 1L read as Boolean is true, and 0L is
        // false.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class) return n.intValue();
            if (type == Long.class) return n.longValue();
            if (type == Boolean.class) return n.intValue() != 0;
        }
        // Any other mismatch, such as a Long asked for as a String, gives the default.
        return type.isInstance(value) ? value : defaultValue;
    }
}
