package com.tapsdk.tapad;

/** Loads ads for one activity of the media. */
public interface TapAdNative {

    void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener);

    void loadSplashAd(AdRequest request, SplashAdListener listener);

    interface RewardVideoAdListener {

        void onError(int code, String message);

        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    interface SplashAdListener {

        void onError(int code, String message);

        void onSplashAdLoad(TapSplashAd ad);
    }
}
