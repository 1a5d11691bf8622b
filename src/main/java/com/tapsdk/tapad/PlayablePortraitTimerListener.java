/*
 * Drives the portrait playable screen's countdown views from timer callbacks. onProgress rewrites
 * the remaining-seconds text. The first onComplete reports the reward through the activity's
 * playable listener, shows the close button, its divider and the end page, and binds the end
 * page's banner to this ad. onClose does nothing.
 */
package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Portrait_Activity;

/**
 * The portrait playable screen's reward countdown: its text each second, then the reward, the close button and the
 * end page.
 */
public final class PlayablePortraitTimerListener implements AdTimerController.Listener {
    public final Stub_Playable_Portrait_Activity activity;
    public final AdRequest adRequest;
    public final AdInfo adInfo;
    /**
     * Set by the first onComplete and never cleared, so one listener reports the reward at most
     * once.
     */
    public boolean rewarded = false;

    public PlayablePortraitTimerListener(Stub_Playable_Portrait_Activity activity, AdRequest adRequest, AdInfo adInfo) {
        this.activity = activity;
        this.adRequest = adRequest;
        this.adInfo = adInfo;
    }

    @Override
    public void onProgress(long remainingDurationMs) {
        if (remainingDurationMs > 0 && activity.countDownText != null) {
            // Rounds up to whole seconds: 4001 ms shows 5 and 4000 ms shows 4. The positive check
            // keeps 0 from being shown.
            activity.countDownText.setText("试玩 " + (remainingDurationMs + 999) / 1000 + " 秒后可获得奖励");
        }
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onComplete() {
        if (rewarded) {
            return;
        }
        rewarded = true;
        if (activity.playableListener != null) {
            // The amount and name come from the ad request, not from the ad info.
            activity.playableListener.onRewardVerify(adRequest.rewardAmount, adRequest.rewardName);
        }
        activity.countDownText.setText("已获得奖励");
        activity.skipText.setText(R.string.tapad_btn_close);
        activity.skipText.setVisibility(View.VISIBLE);
        activity.skipDivider.setVisibility(View.VISIBLE);
        activity.completeView.setVisibility(View.VISIBLE);
        // Binds the end page banner to this ad, using the activity's download presenter and click
        // action.
        activity.completeView.bannerView.bind(activity, adInfo, activity.downloadPresenter, activity.clickAction);
    }
}
