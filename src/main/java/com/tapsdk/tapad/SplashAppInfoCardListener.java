package com.tapsdk.tapad;

/** A tap on the splash's app card is a splash click. */
public final class SplashAppInfoCardListener {
    public final BaseSplashView splashView;

    public SplashAppInfoCardListener(BaseSplashView splashView) {
        this.splashView = splashView;
    }

    public void onCardClick() {
        // The tap is dropped while the splash has no click handler. "app_card" marks where it came
        // from.
        if (splashView.clickHandler != null) {
            splashView.clickHandler.handleClick(ActivityExclusions.getActivity(splashView.context),
                    splashView.adInfo, splashView.getSplashType(), "app_card");
        }
    }
}
