/*
 * Copies an image's URL and pixel size out of the protobuf message; an unset width or height comes
 * through as zero.
 */
package com.tapsdk.tapad.model.entities;

public final class ImageInfo {
    public final String imageUrl;
    public final int width;
    public final int height;

    public ImageInfo(TapAdResp.ImageInfo image) {
        this.imageUrl = image.getImageUrl();
        this.width = image.getWidth();
        this.height = image.getHeight();
    }
}
