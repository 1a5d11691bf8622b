/*
 * Holds one APK download URL as a fixed value.
 */
package com.tapsdk.tapad.model.entities;

public final class ApkUrlInfo {
    public final String url;

    public ApkUrlInfo(String url) {
        this.url = url;
    }
}
