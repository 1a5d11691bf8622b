package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loaded reward video ad. Showing it registers a listener in {@link AdEventHub} under a free id and starts the
 * reward video screen with the ad, the request and that id; the screen's events reach the media's
 * {@link RewardAdInteractionListener}.
 */
public final class RewardVideoAd implements TapRewardVideoAd {

    /** Started by class name: the screen is com.tapsdk.tapad's reward video activity. */
    public static final String SCREEN = "com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity";
    /** The screen when the activity that shows the ad is in landscape. */
    public static final String LANDSCAPE_SCREEN = "com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity";

    private static final AtomicInteger lastId = new AtomicInteger();

    public final AdRequest adRequest;
    public final AdLoader adLoader;
    public final AdEventHub.AdCallback adCallback;
    public final AdInfo adInfo;
    public volatile RewardAdInteractionListener interactionListener;
    /** Integer.MIN_VALUE until shown: the screens read it as "no id". */
    public volatile int listenerId = Integer.MIN_VALUE;
    /** The media's activity that showed the ad. */
    public volatile WeakReference<Activity> shownOn = new WeakReference<>(null);

    public RewardVideoAd(AdRequest adRequest, AdLoader adLoader, AdEventHub.AdCallback adCallback, AdInfo adInfo) {
        this.adRequest = adRequest;
        this.adLoader = adLoader;
        this.adCallback = adCallback;
        this.adInfo = adInfo;
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        Events events = new Events();
        int id;
        do {
            id = lastId.incrementAndGet();
        } while (id == Integer.MIN_VALUE || AdEventHub.listeners.putIfAbsent(id, events) != null);
        listenerId = id;
        shownOn = new WeakReference<>(activity);
        start(activity, adInfo, id);
    }

    private void start(Activity activity, AdInfo ad, int id) {
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        activity.startActivity(new Intent().setClassName(activity, landscape ? LANDSCAPE_SCREEN : SCREEN)
                .putExtra("data", ad).putExtra("request", adRequest).putExtra("c_id", id));
    }

    @Override
    public void dispose() {
        AdEventHub.listeners.remove(listenerId);
        interactionListener = null;
    }

    /** The screen's events, handed on to the media's listener. */
    private final class Events implements AdEventHub.AdEventListener {

        @Override
        public void onAdShow(AdShowEvent event) {
            if (interactionListener != null) interactionListener.onAdShow(RewardVideoAd.this);
        }

        @Override
        public void onVisibilityEvent(VisibilityEvent event) {
            if (interactionListener != null) interactionListener.onAdValidShow(RewardVideoAd.this);
        }

        @Override
        public void onRewardVerify(int rewardAmount, String rewardName) {
            if (interactionListener != null) {
                interactionListener.onRewardVerify(RewardVideoAd.this, true, rewardAmount, rewardName, 0, "");
            }
        }

        @Override
        public void onVideoComplete() {
            if (interactionListener != null) interactionListener.onVideoComplete(RewardVideoAd.this);
        }

        @Override
        public void onVideoError() {
            if (interactionListener != null) interactionListener.onVideoError(RewardVideoAd.this);
        }

        @Override
        public void onSkippedVideo() {
            if (interactionListener != null) interactionListener.onSkippedVideo(RewardVideoAd.this);
        }

        @Override
        public void onAdClick(ActivationEvent event) {
            if (interactionListener != null) interactionListener.onAdClick(RewardVideoAd.this);
        }

        /** Loads another ad for the same request and starts its screen, under the same id, over the media's activity. */
        @Override
        public void requestNextAd(NextAdRequest request) {
            adLoader.load(new AdFetcher.AdLoadResultListener() {
                @Override
                public void onError(Exception e) {
                    request.callback.onFailed();
                }

                @Override
                public void onAdLoaded(Object result) {
                    Activity activity = shownOn.get();
                    if (activity == null) {
                        request.callback.onFailed();
                        return;
                    }
                    start(activity, (AdInfo) result, listenerId);
                    request.callback.onLoaded();
                }
            });
        }

        @Override
        public void onAdClose(FeedbackConfig event) {
            if (interactionListener != null) interactionListener.onAdClose(RewardVideoAd.this);
        }
    }
}
