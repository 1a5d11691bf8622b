package com.tapsdk.tapad;

/** The media's callbacks of a loaded interstitial ad (InterstitialAdDelegate). */
public final class InterstitialAdCallbacks {

    private InterstitialAdCallbacks() {
    }

    /** The ad could not play: its video failed. */
    public interface ErrorListener {
        void onError(Exception e);
    }

    /**
     * onAdShow fires after the ad's view is added, and onAdClose after it is removed.
     */
    public interface InteractionListener {
        void onAdShow();

        void onAdClose();
    }
}
