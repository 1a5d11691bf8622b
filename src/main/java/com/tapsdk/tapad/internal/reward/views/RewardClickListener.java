package com.tapsdk.tapad.internal.reward.views;

import android.view.View;

/**
 * Any click reports the popup as aborted; nothing happens without a listener.
 */
public final class RewardClickListener implements View.OnClickListener {

    public final RewardPopupDialog controller;

    public RewardClickListener(RewardPopupDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (controller.callback != null) {
            controller.callback.onCloseClick();
        }
    }
}
