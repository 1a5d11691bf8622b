/*
 * Forwards click and skip to the splash's interaction listener when one is set. On skip it then
 * dismisses the APK-open dialogs and shuts the shake detector down.
 */
package com.tapsdk.tapad;

/** The splash's click and skip, told to the media's listener; a skip also ends the reminder dialogs and the shake. */
public final class SplashClickListener implements ClickTracker.Listener {
    public final BaseSplashView splashView;

    public SplashClickListener(BaseSplashView splashView) {
        this.splashView = splashView;
    }

    @Override
    public final void onAdClick() {
        if (splashView.interactionListener != null) {
            splashView.interactionListener.onAdClick();
        }
    }

    @Override
    public final void onAdSkip() {
        if (splashView.interactionListener != null) {
            splashView.interactionListener.onAdSkip();
        }
        ApkOpenDialogManager.Holder.instance.dismissAll();
        MotionSensorSetup shakeDetector = splashView.shakeDetector;
        if (shakeDetector != null) {
            // Clearing detecting first makes a late shake fail the compareAndSet in
            // ShakeSensorCallback, so no click follows the skip; release then blocks any new
            // sensor registration.
            shakeDetector.detecting.set(false);
            ShakeSensorRegistry sensor = shakeDetector.sensorRegistry;
            if (sensor != null) {
                sensor.stop();
                sensor.release();
            }
        }
    }
}
