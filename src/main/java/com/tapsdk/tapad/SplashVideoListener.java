package com.tapsdk.tapad;

/** The splash whose video state holder reports size changes and completion to it. */
public final class SplashVideoListener implements VideoPlayerState.VideoEventListener {
    /**
     * Holds the splash strongly. The video state holder reports to it through this.
     */
    public final BaseSplashView splashView;

    public SplashVideoListener(BaseSplashView splashView) {
        this.splashView = splashView;
    }
}
