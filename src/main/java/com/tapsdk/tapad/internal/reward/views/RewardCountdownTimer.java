package com.tapsdk.tapad.internal.reward.views;

import android.os.CountDownTimer;

/**
 * Ticks once a second and stores the time left on the dialog, so a timer made later can go on from
 * there.
 */
public final class RewardCountdownTimer extends CountDownTimer {

    public final RewardPopupDialog controller;

    public RewardCountdownTimer(RewardPopupDialog controller, long millisInFuture) {
        super(millisInFuture, 1000);
        this.controller = controller;
    }

    /**
     * Marks the dialog dismissed before telling the listener, then shows the reward.
     */
    @Override
    public void onFinish() {
        controller.dismissed = true;
        if (controller.callback != null) {
            controller.callback.onRewardStateCheck();
        }
        controller.showRewardEarned();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        controller.rewardDurationMs = millisUntilFinished;
    }
}
