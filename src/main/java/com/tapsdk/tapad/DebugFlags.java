package com.tapsdk.tapad;

/**
 * Debug switch for extra log output; off unless set.
 */
public final class DebugFlags {
    public static volatile Boolean enabled = Boolean.FALSE;
}
