package com.tapsdk.tapad;

import java.util.HashSet;

/**
 * Warnings already logged, so each is logged once.
 */
public final class WarningLogger {
    /**
     * A plain HashSet; using it from several threads needs outside locking.
     */
    public static final HashSet<String> loggedMessages = new HashSet<>();
}
