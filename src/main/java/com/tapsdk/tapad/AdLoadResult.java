package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/** What one ad load brings: the ad picked from the server's answer. */
public final class AdLoadResult {

    /**
     * Built from the first ad of the answer, together with its request id.
     */
    public final AdInfo adInfo;

    public AdLoadResult(AdInfo adInfo) {
        this.adInfo = adInfo;
    }
}
