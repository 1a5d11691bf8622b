/*
 * Serves the media's load calls for one activity, which it holds weakly. Each load first checks
 * that TapAdManager has a config; if not, it fails with NOT_INITIALIZED through AdErrorHandler.
 * Otherwise it runs an AdLoader, whose result arrives on the main thread, and wraps the loaded
 * AdInfo in the matching ad object. Feed ads go through FeedAdManager instead. Splash and feed ads
 * keep a path back to reportBiddingResult so they can report bidding outcomes.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
        // The loader is also passed to the callback, so the reward ad can fetch a further ad with
        // the same request.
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
                // The result is the AdInfo that AdLoader took out of AdLoadResult, so the cast
                // holds.
                listener.onInterstitialAdLoad(new InterstitialAdDelegate((AdInfo) result));
            }
        });
    }

    /** The listener is called on the main thread, as for reward ads. */
    @Override
    public void loadSplashAd(AdRequest request, SplashAdListener listener) {
        if (TapAdManager.get().tapAdConfig == null) {
            AdErrorHandler.handle(new AdErrorHandler.AdException(AdErrorType.NOT_INITIALIZED), listener,
                    request.spaceId, AdType.SplashAd);
            return;
        }
        new AdLoader(request, AdType.SplashAd).load(new SplashAdLoadTask(this, request, listener));
    }

    @Override
    public void loadFeedAd(AdRequest request, FeedAdListener listener) {
        if (TapAdManager.get().tapAdConfig == null) {
            AdErrorHandler.handle(new AdErrorHandler.AdException(AdErrorType.NOT_INITIALIZED), listener,
                    request.spaceId, AdType.NativeFeedAd);
            return;
        }
        // The weak reference can return null once the activity has been collected. FeedAdManager
        // receives the bidding reporter as a method reference.
        new FeedAdManager(activityRef.get(), this::reportBiddingResult).load(request, listener);
    }

    /**
     * Tells the ad server that the media's bidding was won or lost: a GET on its "bidding" path with the ad's ids,
     * price and the media's parameters.
     */
    public void reportBiddingResult(AdType adType, boolean win, AdInfo adInfo, Map<String, Object> params) {
        // The media's parameters go in first, so the fixed keys put afterwards override any of the
        // same name. For example, a params entry "win"=5 is replaced by 1 or 0.
        HashMap<String, Object> data = new HashMap<>();
        if (params != null) {
            data.putAll(params);
        }
        data.put("ad_type", adType.name());
        data.put("win", win ? 1 : 0);
        data.put("track_id", adInfo.trackId);
        // A missing trackBackData sends an empty request_id rather than leaving the key out.
        data.put("request_id", adInfo.trackBackData != null ? adInfo.trackBackData.requestId : "");
        data.put("price", adInfo.bidPrice);
        // The URL is wrapped in a one-element list because trackEvents takes a list of URLs.
        MonitorReporter.trackEvents(Collections.singletonList(SdkConstants.API_BASE_URL + "bidding"), data);
    }

    /** The load of one splash ad; the loaded SplashAdImpl keeps it to report bidding results through the manager. */
    public static final class SplashAdLoadTask implements AdFetcher.AdLoadResultListener {
        public final AdManagerImpl manager;
        public final AdRequest request;
        public final SplashAdListener listener;

        public SplashAdLoadTask(AdManagerImpl manager, AdRequest request, SplashAdListener listener) {
            this.manager = manager;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onError(Exception e) {
            AdErrorHandler.handle(e, listener, request.spaceId, AdType.SplashAd);
        }

        @Override
        public void onAdLoaded(Object result) {
            // A null listener drops the loaded ad silently. The SplashAdImpl receives this task,
            // and through it reaches the manager and the request.
            if (listener != null) {
                listener.onSplashAdLoad(new SplashAdImpl(this, (AdInfo) result));
            }
        }
    }
}
