/*
 * Keeps the sensor listeners of one ad view. Each register overload hands the detector the shared
 * ShakeSensorCallback, then registers it for its sensor type at game rate, logging a sensor error
 * when the sensor is absent or refuses the listener. Only successful registrations enter the list,
 * so stop unregisters exactly those and allows new registrations later. Release also sets a flag
 * that makes every later register return false.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The shake sensors of one ad view: registers its detectors with the device's SensorManager (a missing sensor is
 * reported as a sensor_error) and unregisters them.
 */
public final class ShakeSensorRegistry {
    public final SensorManager sensorManager;
    public final ShakeSensorCallback callback;
    public final AdInfo adInfo;
    public final List<SensorEventListener> registered = new ArrayList<>();
    public boolean released;

    public ShakeSensorRegistry(SensorManager sensorManager, ShakeSensorCallback callback, AdInfo adInfo) {
        this.sensorManager = sensorManager;
        this.callback = callback;
        this.adInfo = adInfo;
    }

    /**
     * getSystemService may return null; register then treats the sensor as missing instead of
     * failing here.
     */
    public static ShakeSensorRegistry create(Activity activity, ShakeSensorCallback callback, AdInfo adInfo) {
        return new ShakeSensorRegistry((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE), callback, adInfo);
    }

    public boolean register(AccelerometerDetector detector) {
        // The callback is set before the register attempt, so a detector keeps it even when
        // registration fails.
        detector.callback = callback;
        return register(detector, Sensor.TYPE_ACCELEROMETER, "accelerometer");
    }

    public boolean register(RotationVectorDetector detector) {
        detector.callback = callback;
        return register(detector, Sensor.TYPE_ROTATION_VECTOR, "rotation_vector");
    }

    private boolean register(SensorEventListener listener, int type, String name) {
        if (released) {
            return false;
        }
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(type);
        // A null manager also yields a null sensor, reported as "no sensor"; the request id is
        // sent as null when the ad has no track-back data.
        if (sensor == null || !sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)) {
            ShakeTracker.getInstance().trackSensorError(
                    adInfo.trackBackData != null ? adInfo.trackBackData.requestId : null, adInfo.trackId, name,
                    sensor == null ? "no sensor" : "register failed");
            return false;
        }
        registered.add(listener);
        return true;
    }

    /** Unregisters the detectors; they can be registered again. */
    public void stop() {
        for (SensorEventListener listener : registered) {
            sensorManager.unregisterListener(listener);
        }
        // Clearing the list makes a second stop a no-op and lets the same detectors be registered
        // again.
        registered.clear();
    }

    /** No detector is registered any more. */
    public void release() {
        stop();
        released = true;
    }
}
