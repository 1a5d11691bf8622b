package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The way back from an ad screen to its ad: the ad puts its listener here under an id and starts the screen with
 * that id ("c_id"); the screen looks the listener up and removes it when it is gone.
 */
public final class AdEventHub {

    /**
     * ConcurrentHashMap rejects null keys and values, so putting a null listener throws. An entry
     * that is never removed keeps its listener, and what it holds, reachable.
     */
    public static final Map<Integer, AdEventListener> listeners = new ConcurrentHashMap<>();

    private AdEventHub() {
    }

    /** The events of a reward video screen. */
    public interface AdEventListener {
        void onAdShow(AdShowEvent event);

        void onVisibilityEvent(VisibilityEvent event);

        void onRewardVerify(int rewardAmount, String rewardName);

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        /** A playable screen shows its skip button; the media's listener has no such event. */
        default void onSkipShown() {
        }

        void onAdClick(ActivationEvent event);

        /** The screen asks for another ad to show in its place. */
        void requestNextAd(NextAdRequest request);

        /** The screen closes, with how it was closed (null when it does not tell). */
        void onAdClose(FeedbackConfig event);
    }

    /** Handed by the loader to the ad it loads; nothing is called on it. */
    public interface AdCallback {
    }
}
