package com.tapsdk.tapad;

/**
 * Marks who lets OaidCache send its error reports (event 335a2fc6 through EventTracker2).
 */
public interface OaidEventReporter {
}
