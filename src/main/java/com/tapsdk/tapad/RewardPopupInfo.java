package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.TapAdResp;

/**
 * The reward popup of a reward-video ad.
 */
public final class RewardPopupInfo {
    /**
     * 2 and 3 pick their own layouts and button colours; 5 offers the shortcut.
     */
    public final int style;
    public final int showAfterSeconds;
    public final int closeDelaySeconds;
    public final int clickRewardSeconds;

    /**
     * Values are taken as the response gives them; no range is checked.
     */
    public RewardPopupInfo(TapAdResp.RewardPopupInfo popup) {
        this.style = popup.getStyle();
        this.showAfterSeconds = popup.getShowAfterSeconds();
        this.closeDelaySeconds = popup.getCloseDelaySeconds();
        this.clickRewardSeconds = popup.getClickRewardSeconds();
    }
}
