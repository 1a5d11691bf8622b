package com.tapsdk.tapad.model.entities;

/**
 * An ad whose app was downloaded to filePath and is not installed yet.
 */
public final class UninstalledAdInfo {
    public final AdInfo adInfo;
    public final String filePath;

    /**
     * Both values are kept as given. Nothing checks them for null or checks that the file exists.
     */
    public UninstalledAdInfo(AdInfo adInfo, String filePath) {
        this.adInfo = adInfo;
        this.filePath = filePath;
    }
}
