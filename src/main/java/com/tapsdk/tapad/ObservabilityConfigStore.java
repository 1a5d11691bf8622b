/*
 * Stores the compass server URL, event names and queue size in private SharedPreferences and reads
 * them back as an immutable Config. saveConfig normalizes its input before writing; loadConfig
 * returns null until a non-blank server has been stored. Events are stored as one comma-joined
 * string, with blank entries dropped and the others trimmed, and a queue size of 0 or less is
 * replaced by the default of 1.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ObservabilityConfigStore {
    private static final String PREF_NAME = "tapad_observability";
    private static final String KEY_SERVER = "compass_server";
    private static final String KEY_EVENTS = "compass_events";
    private static final String KEY_QUEUE_SIZE = "compass_queue_size";
    private static final int DEFAULT_QUEUE_SIZE = 1;

    public final SharedPreferences preferences;
    public final String defaultServerUrl;
    public final int defaultQueueSize;

    public ObservabilityConfigStore(Context context, String defaultServerUrl) {
        // Preferences are opened from the application context; a null application context throws
        // IllegalStateException.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            throw new IllegalStateException("applicationContext is null");
        }
        // A null or whitespace-only default URL throws IllegalArgumentException, so the fallback
        // used by saveConfig is never blank.
        String trimmedDefault = defaultServerUrl == null ? "" : defaultServerUrl.trim();
        if (trimmedDefault.isEmpty()) {
            throw new IllegalArgumentException("defaultServerUrl is required");
        }
        this.preferences = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.defaultServerUrl = trimmedDefault;
        this.defaultQueueSize = DEFAULT_QUEUE_SIZE;
    }

    public Config loadConfig() {
        String server = preferences.getString(KEY_SERVER, null);
        if (isBlank(server)) {
            // Null means no usable server has been saved yet; callers must handle that case.
            return null;
        }

        String eventsRaw = preferences.getString(KEY_EVENTS, null);
        List<String> events = Collections.emptyList();
        if (eventsRaw != null && !eventsRaw.isEmpty()) {
            // Splitting "a, ,b" yields "a", " " and "b"; the blank part is dropped, leaving ["a",
            // "b"]. If no part survives, events stays an empty list.
            String[] parts = eventsRaw.split(String.valueOf(','));
            ArrayList<String> next = new ArrayList<>(parts.length);
            for (String part : parts) {
                if (!isBlank(part)) {
                    next.add(part.trim());
                }
            }
            if (!next.isEmpty()) {
                events = Collections.unmodifiableList(next);
            }
        }

        // A missing key gives the default, and a stored value of 0 or less is replaced by it as
        // well.
        int queueSize = preferences.getInt(KEY_QUEUE_SIZE, defaultQueueSize);
        if (queueSize <= 0) {
            queueSize = defaultQueueSize;
        }
        String finalServer = isBlank(server) ? defaultServerUrl : server.trim();
        return new Config(finalServer, events, queueSize);
    }

    public void saveConfig(String serverUrl, List<String> events, int queueSize) {
        // A blank URL is replaced by the non-blank default, so a later loadConfig call never
        // returns null.
        String effectiveServer = isBlank(serverUrl) ? defaultServerUrl : serverUrl.trim();
        List<String> effectiveEvents = sanitizeEvents(events);
        int effectiveQueueSize = queueSize > 0 ? queueSize : defaultQueueSize;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SERVER, effectiveServer);
        // No events are stored as an empty string, which loadConfig reads back as an empty list.
        editor.putString(KEY_EVENTS, encodeEvents(effectiveEvents));
        editor.putInt(KEY_QUEUE_SIZE, effectiveQueueSize);
        // apply commits to disk asynchronously, but the in-memory preferences change at once, so
        // an immediate loadConfig sees the new values.
        editor.apply();
    }

    private static String encodeEvents(List<String> events) {
        if (events == null || events.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String event : events) {
            // Blank entries are skipped so that no empty segment appears between commas; entries
            // are not trimmed here.
            if (isBlank(event)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(event);
        }
        return builder.toString();
    }

    /**
     * Never returns null: for [" a ", null, ""] it returns an unmodifiable ["a"], and for null or
     * all-blank input it returns the shared empty list.
     */
    public static List<String> sanitizeEvents(List<String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<String> sanitized = new ArrayList<>(source.size());
        for (String event : source) {
            if (isBlank(event)) {
                continue;
            }
            sanitized.add(event.trim());
        }
        if (sanitized.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(sanitized);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static final class Config {
        public final String serverUrl;
        public final List<String> events;
        public final int queueSize;

        public Config(String serverUrl, List<String> events, int queueSize) {
            this.serverUrl = serverUrl;
            // A null list is replaced by the empty list, so events is never null.
            this.events = events != null ? events : Collections.<String>emptyList();
            this.queueSize = queueSize;
        }
    }
}
