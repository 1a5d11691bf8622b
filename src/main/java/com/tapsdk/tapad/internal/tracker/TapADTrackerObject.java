package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The tracking of one ad's exposure and clicks; each AdInfo makes its own.
 */
public final class TapADTrackerObject {
    public final AdInfo adInfo;

    public TapADTrackerObject(AdInfo adInfo) {
        this.adInfo = adInfo;
    }
}
