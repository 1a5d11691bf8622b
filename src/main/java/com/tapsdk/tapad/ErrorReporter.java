package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import java.util.Map;

/** Reports an SDK error of a known kind: logged with its code and description. */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(ErrorCode type, Throwable t, Map<String, ?> extra) {
        // The extra map is added only when non-empty; null or empty logs the type alone.
        TapADLogger.e(type + (extra == null || extra.isEmpty() ? "" : " " + extra), t);
    }
}
