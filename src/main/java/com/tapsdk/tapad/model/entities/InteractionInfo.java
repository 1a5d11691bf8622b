package com.tapsdk.tapad.model.entities;

public final class InteractionInfo {
    /**
     * A com.tapsdk.tapad.InteractionType number: 1 download, 3 landing page, ...
     */
    public final int interactionType;
    /**
     * 1: the download window is shown first.
     */
    public final int downloadWindowType;
    /**
     * The landing page and the deep link that AdActionLauncher opens; empty when the ad has none.
     */
    public final String landingUrl;
    public final String deeplinkUrl;
    /**
     * Kept for the flag and number maps that are read below.
     */
    private final TapAdResp.InteractionInfo info;

    public InteractionInfo(TapAdResp.InteractionInfo info) {
        this.interactionType = info.getInteractionType();
        this.downloadWindowType = info.getDownloadWindowType();
        this.landingUrl = info.getLandingUrl();
        this.deeplinkUrl = info.getDeeplinkUrl();
        this.info = info;
    }

    /**
     * A flag the answer does not carry reads as false.
     */
    public boolean getBoolean(String key) {
        return info.getFlagsOrDefault(key, false);
    }

    /**
     * The default comes first and is widened to float. For example, getNumber(3, key) gives 3.0
     * when the key is missing.
     */
    public float getNumber(int defaultValue, String key) {
        return info.getNumbersOrDefault(key, defaultValue);
    }
}
