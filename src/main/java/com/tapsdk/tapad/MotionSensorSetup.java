/*
 * Turns an ad's button interaction settings into motion detectors and registers them with a
 * ShakeSensorRegistry: registerAccelerometer builds an AccelerometerDetector from speed settings,
 * registerRotationVector a RotationVectorDetector from degree settings. Each returns false when
 * none of its three axes is enabled or setup throws, otherwise whatever the registry's register
 * returns. sensorRegistry has to be assigned before either is called. One constructor supplies an
 * event listener and leaves motionView null; the other supplies a ShakeMotionView and leaves
 * eventSink null.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.AdEventHub.AdEventListener;
import com.tapsdk.tapad.internal.ui.views.shake.ShakeMotionView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MotionSensorSetup {

    public final Activity activity;
    public final AdEventListener eventSink;

    public final AtomicBoolean accelerometerStarted = new AtomicBoolean(false);
    public final AtomicBoolean rotationStarted = new AtomicBoolean(false);

    public ShakeSensorRegistry sensorRegistry;
    public DetectorCallback callback;

    /** The splash's shake: its view, its listener, whether the splash is visible and detection is running. */
    public final ShakeMotionView motionView;
    public SplashShakeListener listener;
    public final AtomicBoolean visible = new AtomicBoolean(false);
    public final AtomicBoolean detecting = new AtomicBoolean(false);

    public interface DetectorCallback {
        void onShake(int source);
    }

    public MotionSensorSetup(Activity activity, AdEventListener eventSink) {
        this.activity = activity;
        this.eventSink = eventSink;
        this.motionView = null;
    }

    public MotionSensorSetup(Activity activity, ShakeMotionView motionView) {
        this.activity = activity;
        this.eventSink = null;
        this.motionView = motionView;
    }

    public final boolean registerAccelerometer(AdInfo adInfo) {
        // True if any of the three axis flags is set; the flags are read again below to configure
        // each axis.
        boolean enabled = adInfo.btnInteractionInfo.getBoolean("x_speed_enable")
                || adInfo.btnInteractionInfo.getBoolean("y_speed_enable")
                || adInfo.btnInteractionInfo.getBoolean("z_speed_enable");
        if (!enabled) return false;
        try {
            AccelerometerDetector accel = new AccelerometerDetector();
            boolean xEnabled = adInfo.btnInteractionInfo.getBoolean("x_speed_enable");
            boolean yEnabled = adInfo.btnInteractionInfo.getBoolean("y_speed_enable");
            boolean zEnabled = adInfo.btnInteractionInfo.getBoolean("z_speed_enable");
            float xSpeed = adInfo.btnInteractionInfo.getNumber(30, "x_speed");
            float ySpeed = adInfo.btnInteractionInfo.getNumber(30, "y_speed");
            float zSpeed = adInfo.btnInteractionInfo.getNumber(30, "z_speed");
            accel.xEnabled = xEnabled;
            accel.yEnabled = yEnabled;
            accel.zEnabled = zEnabled;
            // 速度阈值限制在 [5, 200]
            if (xSpeed < 5.0F) {
                xSpeed = 5.0F;
            } else if (xSpeed > 200.0F) {
                xSpeed = 200.0F;
            }
            // Example: an x_speed of 2 becomes 5, 250 becomes 200, and 30 stays 30; the y and z
            // values go through the same bounds.
            accel.xThreshold = xSpeed;
            if (ySpeed < 5.0F) {
                ySpeed = 5.0F;
            } else if (ySpeed > 200.0F) {
                ySpeed = 200.0F;
            }
            accel.yThreshold = ySpeed;
            if (zSpeed < 5.0F) {
                zSpeed = 5.0F;
            } else if (zSpeed > 200.0F) {
                zSpeed = 200.0F;
            }
            accel.zThreshold = zSpeed;
            // reset runs after all thresholds are set and before the detector is handed to the
            // registry.
            accel.reset();
            // With sensorRegistry still null this throws NullPointerException, which the catch
            // below logs before returning false.
            return sensorRegistry.register(accel);
        } catch (Exception e) {
            TapADLogger.e("Exception setting up accelerometer detector", e);
            return false;
        }
    }

    /**
     * Same pattern as registerAccelerometer: false unless some axis is enabled, false after any
     * setup exception, otherwise the registry's answer.
     */
    public final boolean registerRotationVector(AdInfo adInfo) {
        boolean enabled = adInfo.btnInteractionInfo.getBoolean("x_degree_enable")
                || adInfo.btnInteractionInfo.getBoolean("y_degree_enable")
                || adInfo.btnInteractionInfo.getBoolean("z_degree_enable");
        if (!enabled) return false;
        try {
            RotationVectorDetector rot = new RotationVectorDetector();
            // Unlike the accelerometer path, the degree values reach configure unclamped, each
            // read with 120 passed to getNumber.
            rot.configure(
                    adInfo.btnInteractionInfo.getBoolean("x_degree_enable"),
                    adInfo.btnInteractionInfo.getBoolean("y_degree_enable"),
                    adInfo.btnInteractionInfo.getBoolean("z_degree_enable"),
                    adInfo.btnInteractionInfo.getNumber(120, "x_degree"),
                    adInfo.btnInteractionInfo.getNumber(120, "y_degree"),
                    adInfo.btnInteractionInfo.getNumber(120, "z_degree"));
            return sensorRegistry.register(rot);
        } catch (Exception e) {
            TapADLogger.e("Exception setting up rotation vector detector", e);
            return false;
        }
    }
}
