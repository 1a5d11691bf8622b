package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;

/** The media's {@link TapAdNative}, made by TapAdManager.createAdNative for one activity. */
public final class AdManagerImpl implements TapAdNative {

    public final WeakReference<Activity> activityRef;

    public AdManagerImpl(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** The listener is called on the main thread: NOT_INITIALIZED before TapAdSdk.init has accepted a config. */
    @Override
    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        if (TapAdManager.get().tapAdConfig == null) {
            AdErrorHandler.handle(new AdErrorHandler.AdException(AdErrorType.NOT_INITIALIZED), listener,
                    request.spaceId, AdType.RewardedAd);
            return;
        }
        AdLoader loader = new AdLoader(request, AdType.RewardedAd);
        loader.load(new RewardVideoAdLoadCallback(request, listener, loader, null));
    }

    @Override
    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        if (TapAdManager.get().tapAdConfig == null) {
            AdErrorHandler.handle(new AdErrorHandler.AdException(AdErrorType.NOT_INITIALIZED), listener,
                    request.spaceId, AdType.InterstitialAd);
            return;
        }
        new AdLoader(request, AdType.InterstitialAd).load(new AdFetcher.AdLoadResultListener() {
            @Override
            public void onError(Exception e) {
                AdErrorHandler.handle(e, listener, request.spaceId, AdType.InterstitialAd);
            }

            @Override
            public void onAdLoaded(Object result) {
                listener.onInterstitialAdLoad(new InterstitialAdDelegate((AdInfo) result));
            }
        });
    }
}
