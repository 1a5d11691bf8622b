/*
 * A reward video ad that the media shows on an activity and then disposes; its listener hears of
 * showing, closing, the video ending or failing, skipping, clicks and the reward check.
 */
package com.tapsdk.tapad;

import android.app.Activity;

/** A loaded reward video ad, shown once on the media's activity. */
public interface TapRewardVideoAd {

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    void dispose();

    interface RewardAdInteractionListener {

        void onAdShow(TapRewardVideoAd ad);

        void onAdValidShow(TapRewardVideoAd ad);

        void onAdClose(TapRewardVideoAd ad);

        void onVideoComplete(TapRewardVideoAd ad);

        void onVideoError(TapRewardVideoAd ad);

        /**
         * One call carries the reward check's verdict together with the reward's amount and name,
         * plus a code and a message.
         */
        void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount, String rewardName, int code,
                String msg);

        void onSkippedVideo(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);
    }
}
