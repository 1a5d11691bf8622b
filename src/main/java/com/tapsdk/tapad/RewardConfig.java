/*
 * Copies the server's banner timing, margin and vibration settings out of the response object into
 * final fields, each getter read once.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.TapAdResp;

/**
 * The notification banner that slides down over an ad.
 */
public final class RewardConfig {
    public final int topMarginDp;
    /**
     * A float, unlike topMarginDp, so a fractional dp value is kept.
     */
    public final float landscapeTopMarginDp;
    public final long showDelayMs;
    public final long slideDurationMs;
    public final boolean vibrateEnabled;
    public final long vibrateDurationMs;
    public final long hideDelayMs;

    /**
     * config must not be null, since every getter is called on it without a check.
     */
    public RewardConfig(TapAdResp.RewardConfig config) {
        this.topMarginDp = config.getTopMarginDp();
        this.landscapeTopMarginDp = config.getLandscapeTopMarginDp();
        this.showDelayMs = config.getShowDelayMs();
        this.slideDurationMs = config.getSlideDurationMs();
        this.vibrateEnabled = config.getVibrateEnabled();
        this.vibrateDurationMs = config.getVibrateDurationMs();
        this.hideDelayMs = config.getHideDelayMs();
    }
}
