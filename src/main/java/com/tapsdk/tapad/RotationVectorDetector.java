package com.tapsdk.tapad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A shake by turning: fires when the device has turned on an enabled axis by more than its degrees since the first
 * reading (x pitch, y roll, z azimuth); sources 4, 5, 6 for x, y, z.
 */
public final class RotationVectorDetector implements SensorEventListener {
    public final boolean[] enabled = new boolean[3];
    public final float[] degrees = new float[3];
    public ShakeSensorCallback callback;
    private float[] start;

    public void configure(boolean x, boolean y, boolean z, float xDegree, float yDegree, float zDegree) {
        enabled[0] = x;
        enabled[1] = y;
        enabled[2] = z;
        degrees[0] = xDegree;
        degrees[1] = yDegree;
        degrees[2] = zDegree;
        // Reconfiguring clears the reference, so the next reading becomes the new start.
        start = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] matrix = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        SensorManager.getOrientation(matrix, orientation);
        // orientation: azimuth (z), pitch (x), roll (y), in radians
        float[] angles = {(float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]),
                (float) Math.toDegrees(orientation[0])};
        if (start == null) {
            // The first reading only sets the reference and never fires.
            start = angles;
            return;
        }
        for (int axis = 0; axis < 3; axis++) {
            // Takes the shorter way round: from 350 to 10 degrees counts as 20, not 340.
            float turned = Math.abs(angles[axis] - start[axis]);
            if (enabled[axis] && Math.min(turned, 360 - turned) > degrees[axis] && callback != null) {
                // 4 + axis gives 4, 5 or 6. At most one axis fires per reading, the first one past
                // its limit.
                callback.onShake(4 + axis);
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
