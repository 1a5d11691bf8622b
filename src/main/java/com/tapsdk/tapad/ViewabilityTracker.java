package com.tapsdk.tapad;

import android.os.SystemClock;
import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * The splash's viewability: once its root is attached, the exposure monitor runs onExposure when the splash has been
 * seen for a second; the video's view monitors are sent once, when the video is ready.
 */
public final class ViewabilityTracker {

    /** When the video last started playing. */
    public static final class VideoEvents {
        public long startTime;

        public void reportStart() {
            // Uptime does not jump with wall-clock changes and does not count deep sleep.
            startTime = SystemClock.uptimeMillis();
        }
    }

    public final ExposureMonitor exposureMonitor;
    public final VideoEvents events = new VideoEvents();
    public boolean videoReported;

    public ViewabilityTracker(View root, Runnable onExposure) {
        exposureMonitor = new ExposureMonitor(root, onExposure);
        // The monitor starts on every attach, not only the first; a detach does nothing.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                exposureMonitor.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void reportComplete(AdInfo adInfo, String splashType) {
        // A null ad returns before the flag is set, so a later call with an ad still reports.
        // Monitors are sent at most once per tracker.
        if (videoReported || adInfo == null) {
            return;
        }
        videoReported = true;
        HashMap<String, Object> data = new HashMap<>();
        data.put("splash_type", splashType);
        MonitorReporter.trackEventsWithFilter(adInfo.videoViewMonitorUrls, data,
                adInfo.getVideoViewMonitorHeaderListWrapper());
    }
}
