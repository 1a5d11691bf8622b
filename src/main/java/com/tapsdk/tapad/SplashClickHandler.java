package com.tapsdk.tapad;

/** The splash whose skip button and hot zone AdClickBinder binds. */
public final class SplashClickHandler implements AdClickBinder.ClickContext {
    /**
     * Holds the splash view strongly for as long as this object is kept.
     */
    public final BaseSplashView owner;

    public SplashClickHandler(BaseSplashView owner) {
        this.owner = owner;
    }
}
