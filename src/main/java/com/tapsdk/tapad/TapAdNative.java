/*
 * Declares one load call per ad format. Each call takes the request and a listener that extends
 * ErrorListener, so every format reports failure through the same onError(code, message).
 */
package com.tapsdk.tapad;

import java.util.List;

/** Loads ads for one activity of the media. */
public interface TapAdNative {

    void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener);

    void loadSplashAd(AdRequest request, SplashAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    void loadFeedAd(AdRequest request, FeedAdListener listener);

    /** A failed load: the error's code and message. */
    interface ErrorListener {

        void onError(int code, String message);
    }

    interface RewardVideoAdListener extends ErrorListener {

        /**
         * Redeclares the inherited onError with the same signature, so implementers write one
         * method for both.
         */
        void onError(int code, String message);

        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    interface SplashAdListener extends ErrorListener {

        void onSplashAdLoad(TapSplashAd ad);
    }

    interface InterstitialAdListener extends ErrorListener {

        void onInterstitialAdLoad(InterstitialAdDelegate ad);
    }

    interface FeedAdListener extends ErrorListener {

        /**
         * Feed loads deliver a list of ads in one call.
         */
        void onFeedAdLoad(List<TapFeedAd> ads);
    }
}
