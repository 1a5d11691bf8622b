package com.tapsdk.tapad;

/** A shake on the splash is a click with the detector's source. */
public final class SplashShakeListener {
    public final BaseSplashView splashView;

    public SplashShakeListener(BaseSplashView splashView) {
        this.splashView = splashView;
    }

    public void onShake(int source) {
        MotionSensorSetup detector = splashView.shakeDetector;
        // The shake is dropped unless both the detector and the click handler exist. The
        // detector's activity is passed on.
        if (detector != null && splashView.clickHandler != null) {
            splashView.clickHandler.onShakeClick(detector.activity, splashView.adInfo, source);
        }
    }
}
