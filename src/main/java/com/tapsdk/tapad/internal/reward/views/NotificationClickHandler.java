/*
 * Passes a tap on the notification banner to RewardPopupDialog.onRewardButtonClick for its dialog,
 * with code 16.
 */
package com.tapsdk.tapad.internal.reward.views;

public final class NotificationClickHandler implements NotificationFrameLayout.ClickListener {

    public final RewardPopupDialog dialog;

    public NotificationClickHandler(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onNotificationClick() {
        RewardPopupDialog.onRewardButtonClick(dialog, 16);
    }
}
