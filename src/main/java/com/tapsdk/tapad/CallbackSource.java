package com.tapsdk.tapad;

/**
 * Where a shortcut pin result came from; reported as {@code name().toLowerCase()}.
 */
public enum CallbackSource {
    /**
     * The report sends the lower-cased name, so renaming a constant changes the value sent.
     */
    LOCAL_VALIDATION, PINNED_SHORTCUTS_QUERY, STANDARD_CALLBACK, EXCEPTION, TIMEOUT
}
