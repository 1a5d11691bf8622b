package com.tapsdk.tapad;

/** The splash's settings that the ad server sends among its dynamic params. */
public final class SplashSettings {

    /** The dynamic param that sets the splash countdown, in ms. */
    public static final String COUNTDOWN_DURATION = "tapsplashad_countdown_duration";

    private SplashSettings() {
    }

    /** The splash countdown in ms: the server's setting, 5000 when it sent none. */
    public static long getCountdownDuration() {
        // Read on every call and never cached here.
        return (Long) RemoteConfig.get(COUNTDOWN_DURATION, Long.class, 5000L);
    }
}
