/*
 * Copies one video's URL, its cover image wrapped in an ImageInfo, and its mute status out of the
 * protobuf message.
 */
package com.tapsdk.tapad.model.entities;

public final class VideoInfo {
    public final String url;
    public final ImageInfo coverImage;
    /**
     * 0: the video starts with sound.
     */
    public final int muteStatus;

    public VideoInfo(TapAdResp.VideoInfo video) {
        this.url = video.getUrl();
        this.coverImage = new ImageInfo(video.getCoverImage());
        this.muteStatus = video.getMuteStatus();
    }
}
