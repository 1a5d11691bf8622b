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
    private final TapAdResp.InteractionInfo info;

    public InteractionInfo(TapAdResp.InteractionInfo info) {
        this.interactionType = info.getInteractionType();
        this.downloadWindowType = info.getDownloadWindowType();
        this.info = info;
    }

    public boolean getBoolean(String key) {
        return info.getFlagsOrDefault(key, false);
    }

    public float getNumber(int defaultValue, String key) {
        return info.getNumbersOrDefault(key, defaultValue);
    }
}
