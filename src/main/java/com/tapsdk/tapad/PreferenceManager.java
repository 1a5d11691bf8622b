package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Typed access to the SDK's SharedPreferences; each store index is one preferences file
 * (2 is the SDK's settings). Nothing is read or written before the application context is set.
 */
public final class PreferenceManager {
    private static final PreferenceManager INSTANCE = new PreferenceManager();

    /**
     * Starts true. Being volatile, a change made on one thread is seen by the others.
     */
    public volatile boolean reportEnabled = true;

    public static PreferenceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a new session: the last run's session id becomes "previous_session_id".
     */
    public void init() {
        // Store 2 holds the session ids. Before the context is set, init does nothing.
        SharedPreferences prefs = prefs(2);
        if (prefs != null) {
            // The old session_id is read before the new one is written. On a first run there is no
            // previous id to carry over.
            prefs.edit().putString("previous_session_id", prefs.getString("session_id", null))
                    .putString("session_id", UUID.randomUUID().toString()).apply();
        }
    }

    /**
     * The stored value when it is of the given type, else null.
     */
    public Object get(String key, Class<?> type, int store) {
        SharedPreferences prefs = prefs(store);
        // getAll avoids a ClassCastException for a key stored under another type. The isInstance
        // check then gives null.
        Object value = prefs != null ? prefs.getAll().get(key) : null;
        return type.isInstance(value) ? value : null;
    }

    public void put(String key, String value, int store) {
        SharedPreferences prefs = prefs(store);
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void remove(String key, int store) {
        SharedPreferences prefs = prefs(store);
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }

    private static SharedPreferences prefs(int store) {
        Context context = AppContextHolder.context;
        // Files are named by index, so store 2 is "tapad_store_2".
        return context != null ? context.getSharedPreferences("tapad_store_" + store, Context.MODE_PRIVATE) : null;
    }
}
