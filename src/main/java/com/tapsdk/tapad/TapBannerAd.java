package com.tapsdk.tapad;

/** A banner ad, as the media sees it: its click listener. */
public interface TapBannerAd {
    interface BannerInteractionListener {
        void onAdClick();
    }
}
