/*
 * Copies an ad's logo, wrapping its image in an ImageInfo and keeping the title and the show-image
 * flag as the server sent them.
 */
package com.tapsdk.tapad.model.entities;

public final class LogoInfo {
    public final ImageInfo logoImage;
    public final String title;
    /**
     * 1: the logo image is shown.
     */
    public final int showImage;

    public LogoInfo(TapAdResp.LogoInfo logo) {
        this.logoImage = new ImageInfo(logo.getLogoImage());
        this.title = logo.getTitle();
        this.showImage = logo.getShowImage();
    }
}
