package com.tapsdk.tapad;

/** The ids that tracking sends with the events of an ad. */
public final class AdTrackInfo {
    /**
     * A plain mutable holder; both ids start null until set.
     */
    public String requestId;
    public String trackId;
}
