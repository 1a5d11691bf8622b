package com.tapsdk.tapad.model.entities;

public final class RenderStyles {
    /**
     * 1: landscape splash.
     */
    public final int renderType;
    /**
     * 0: the default playable style.
     */
    public final int style;
    /**
     * 2: the downloaded apk is registered as not installed; 3: the same, and it is installed at once.
     */
    public final int downloadCompleteAction;

    /**
     * Each value is 0 when the answer leaves it unset. For style, 0 is the default playable style.
     */
    public RenderStyles(TapAdResp.RenderStyles styles) {
        this.renderType = styles.getRenderType();
        this.style = styles.getStyle();
        this.downloadCompleteAction = styles.getDownloadCompleteAction();
    }
}
