package com.tapsdk.tapad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * A shake by speed: fires when the acceleration on an enabled axis changes by more than that axis's threshold
 * (m/s²) between two readings; sources 7, 8, 9 for x, y, z.
 */
public final class AccelerometerDetector implements SensorEventListener {
    public boolean xEnabled, yEnabled, zEnabled;
    public float xThreshold, yThreshold, zThreshold;
    public ShakeSensorCallback callback;
    private float[] last;

    /** Forgets the last reading. */
    public void reset() {
        last = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        float[] previous = last;
        // Copied and stored before the checks, so the first reading after reset only sets the
        // baseline and never fires.
        last = new float[] {v[0], v[1], v[2]};
        if (previous == null || callback == null) {
            return;
        }
        // Axes are checked x, then y, then z, and at most one source fires per reading. The
        // comparison is strict, so a threshold of 0 fires on any change.
        if (xEnabled && Math.abs(v[0] - previous[0]) > xThreshold) {
            callback.onShake(7);
        } else if (yEnabled && Math.abs(v[1] - previous[1]) > yThreshold) {
            callback.onShake(8);
        } else if (zEnabled && Math.abs(v[2] - previous[2]) > zThreshold) {
            callback.onShake(9);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
