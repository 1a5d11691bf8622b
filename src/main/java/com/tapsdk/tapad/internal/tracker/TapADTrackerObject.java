package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The tracking of one ad's exposure and clicks; each AdInfo makes its own.
 */
public final class TapADTrackerObject {
    public final AdInfo adInfo;
    /** Null unless the ad's data names an exposure tracker. */
    public ExposureTrackerObject exposureTrackerObject;
    /** Run when the ad has been seen long enough (a valid show). */
    public Runnable visibilityCallback;

    public TapADTrackerObject(AdInfo adInfo) {
        this.adInfo = adInfo;
    }
}
