package com.tapsdk.tapad.model.entities;

/**
 * What tracking sends back with each event of an ad: the id of the request that brought it.
 */
public final class TrackBackData {
    public final String requestId;

    /**
     * requestId can be null, for example after parcelling an AdInfo that had no TrackBackData.
     */
    public TrackBackData(String requestId) {
        this.requestId = requestId;
    }
}
