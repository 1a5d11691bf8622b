package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

/**
 * Logs a caught error after the prefix that names where it happened.
 */
public final class ErrorLogger {
    /**
     * Appends to the caller's builder, so a builder reused across calls keeps growing.
     */
    public static void log(Throwable e, StringBuilder prefix) {
        TapADLogger.e(prefix.append(e.getMessage()).toString(), e);
    }
}
