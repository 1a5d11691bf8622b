package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.MonitorUrlFilter;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The tracking of one ad's exposure and clicks; each AdInfo makes its own.
 */
public final class TapADTrackerObject {
    public final AdInfo adInfo;
    /** Null unless the ad's data names an exposure tracker. */
    public ExposureTrackerObject exposureTrackerObject;
    /** Run at the exposure tracker's valid show, when the ad has been seen long enough. */
    public Runnable visibilityCallback;

    /**
     * The exposure tracker and the visibility callback start null and are set afterwards.
     */
    public TapADTrackerObject(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /** A click from the given source (AdInteractionUtils.getClickAreaName): the ad's click monitor URLs with it. */
    public void report(int source) {
        // Sends only the click monitor URLs the filter keeps for this source, with the ad's click
        // headers.
        MonitorReporter.trackEventsWithFilter(MonitorUrlFilter.filter(source, adInfo.clickMonitorUrls), null,
                adInfo.getClickMonitorHeaderListWrapper());
    }
}
