package com.tapsdk.tapad;

/**
 * Marks who lets OaidCache send its error reports (event 335a2fc6 through EventTracker).
 */
public interface OaidEventReporter {
}
