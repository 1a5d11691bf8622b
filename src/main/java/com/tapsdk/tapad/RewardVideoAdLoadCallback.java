/*
 * Passes an ad fetch result to the public reward-video listener. Errors go to AdErrorHandler,
 * tagged with the request's space id and the rewarded ad type. A loaded AdInfo is wrapped in a
 * RewardVideoAd built from the request, loader and callback held here.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class RewardVideoAdLoadCallback implements AdFetcher.AdLoadResultListener {
    public final AdLoader adLoader;
    public final TapAdNative.RewardVideoAdListener rewardVideoListener;
    public final AdRequest adRequest;
    public final AdEventHub.AdCallback adCallback;

    public RewardVideoAdLoadCallback(AdRequest adRequest, TapAdNative.RewardVideoAdListener rewardVideoListener, AdLoader adLoader, AdEventHub.AdCallback adCallback) {
        this.adLoader = adLoader;
        this.rewardVideoListener = rewardVideoListener;
        this.adRequest = adRequest;
        this.adCallback = adCallback;
    }

    @Override
    public final void onError(Exception e) {
        AdErrorHandler.handle(e, rewardVideoListener, adRequest.spaceId, AdType.RewardedAd);
    }

    @Override
    public final void onAdLoaded(Object input) {
        // The loaded object must be an AdInfo; anything else throws ClassCastException before the
        // listener is checked.
        AdInfo adInfo = (AdInfo) input;

        // With no listener, no RewardVideoAd is built and the result is silently dropped.
        if (rewardVideoListener != null) {
            RewardVideoAd rewardVideoAd = new RewardVideoAd(adRequest, adLoader, adCallback, adInfo);
            // The same instance is reported as loaded and then as cached, back to back, with
            // nothing in between.
            rewardVideoListener.onRewardVideoAdLoad(rewardVideoAd);
            rewardVideoListener.onRewardVideoCached(rewardVideoAd);
        }
    }
}
