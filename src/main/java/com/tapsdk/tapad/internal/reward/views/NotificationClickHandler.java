package com.tapsdk.tapad.internal.reward.views;

public final class NotificationClickHandler implements NotificationFrameLayout.ClickListener {

    public final RewardPopupDialog controller;

    public NotificationClickHandler(RewardPopupDialog controller) {
        this.controller = controller;
    }

    @Override
    public void onNotificationClick() {
        // Same path as the reward button, with 16 as the click source code.
        RewardPopupDialog.onRewardButtonClick(controller, 16);
    }
}
