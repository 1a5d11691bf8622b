/*
 * Holds the URL of one HTML page of an ad's material.
 */
package com.tapsdk.tapad.model.entities;

public final class HtmlInfo {
    public final String url;

    public HtmlInfo(TapAdResp.HtmlInfo html) {
        this.url = html.getUrl();
    }
}
