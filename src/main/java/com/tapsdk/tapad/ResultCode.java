package com.tapsdk.tapad;

/**
 * Outcome of a shortcut pin request; reported as {@code name().toLowerCase()}.
 */
public enum ResultCode {
    /**
     * Renaming a constant changes the reported string; ALREADY_PINNED is reported as
     * "already_pinned".
     */
    SUCCESS, ALREADY_PINNED, REQUEST_NOT_SUPPORTED, REQUEST_REJECTED, ERROR, TIMEOUT
}
