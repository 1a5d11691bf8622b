package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * A detector fired: while the view is visible and detecting, the shake ends detection and is one click (the splash's
 * listener, or the detector's callback).
 */
public final class ShakeSensorCallback {
    public final MotionSensorSetup detector;
    public final AdInfo adInfo;

    public ShakeSensorCallback(MotionSensorSetup detector, AdInfo adInfo) {
        this.detector = detector;
        this.adInfo = adInfo;
    }

    public void onShake(int source) {
        // compareAndSet lets only the first detector to fire win, so one shake is one click.
        if (!detector.visible.get() || !detector.detecting.compareAndSet(true, false)) {
            return;
        }
        if (detector.sensorRegistry != null) {
            // Stopped before the listeners run, so no further readings arrive.
            detector.sensorRegistry.stop();
        }
        if (detector.listener != null) {
            detector.listener.onShake(source);
        }
        if (detector.callback != null) {
            detector.callback.onShake(source);
        }
    }
}
