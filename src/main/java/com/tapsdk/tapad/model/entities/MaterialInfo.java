/*
 * Turns an ad's creative material into a title, a description and three lists of images, videos
 * and HTML pages, each item wrapped in its entity type and kept in the server's order, plus the
 * image mode.
 */
package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

public final class MaterialInfo {
    public final String title;
    public final String description;
    /**
     * These final lists are filled once in the constructor and stay empty, never null, when the
     * server sends no item of a kind.
     */
    public final List<ImageInfo> imageInfoList = new ArrayList<>();
    public final List<VideoInfo> videoInfoList = new ArrayList<>();
    /**
     * A playable ad's page is the first entry.
     */
    public final List<HtmlInfo> htmlInfoList = new ArrayList<>();
    /**
     * 2: video mode.
     */
    public final int imageMode;

    public MaterialInfo(TapAdResp.MaterialInfo material) {
        this.title = material.getTitle();
        this.description = material.getDescription();
        for (TapAdResp.ImageInfo image : material.getImagesList()) {
            imageInfoList.add(new ImageInfo(image));
        }
        for (TapAdResp.VideoInfo video : material.getVideosList()) {
            videoInfoList.add(new VideoInfo(video));
        }
        for (TapAdResp.HtmlInfo html : material.getHtmlPagesList()) {
            htmlInfoList.add(new HtmlInfo(html));
        }
        this.imageMode = material.getImageMode();
    }
}
