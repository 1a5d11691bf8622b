/*
 * Counts down the popup's close delay in one-second ticks, writing the time left into the dialog
 * after each tick so a paused popup can resume from there.
 */
package com.tapsdk.tapad.internal.reward.views;

import android.os.CountDownTimer;

public final class CloseDelayTimer extends CountDownTimer {

    public final RewardPopupDialog dialog;

    public CloseDelayTimer(RewardPopupDialog dialog, long millisInFuture) {
        super(millisInFuture, 1000);
        this.dialog = dialog;
    }

    /**
     * Marks the close delay over before telling the listener, then shows the close control.
     */
    @Override
    public void onFinish() {
        dialog.closeDelayOver = true;
        if (dialog.callback != null) {
            dialog.callback.onRewardStateCheck();
        }
        dialog.showCloseControl();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // For a 5000 ms delay, ticks store about 5000, 4000 and so on, down toward zero.
        dialog.closeDelayLeftMillis = millisUntilFinished;
    }
}
