/*
 * Copies the app section of an ad answer into final fields and wraps the icon in an ImageInfo.
 */
package com.tapsdk.tapad.model.entities;

public final class AppInfo {
    public final String appName;
    public final String packageName;
    public final String appVersion;
    public final String developerName;
    public final String description;
    public final ImageInfo appIconImage;
    public final String apkSizeText;
    /**
     * Kept as the server sent it; apkSizeText is a separate server field and is not computed from
     * this number.
     */
    public final long apkSizeBytes;
    /**
     * Null when the app can't be downloaded.
     */
    public final String downloadUrl;
    public final String privacyUrl;
    public final String permissionUrl;
    public final String functionDescUrl;
    public final float score;

    public AppInfo(TapAdResp.AppInfo app) {
        this.appName = app.getAppName();
        this.packageName = app.getPackageName();
        this.appVersion = app.getAppVersion();
        this.developerName = app.getDeveloperName();
        this.description = app.getDescription();
        this.appIconImage = new ImageInfo(app.getAppIconImage());
        this.apkSizeText = app.getApkSizeText();
        this.apkSizeBytes = app.getApkSizeBytes();
        // Protobuf gives an empty string for an unset field, so unset and empty both become null,
        // the value callers test for.
        this.downloadUrl = app.getDownloadUrl().isEmpty() ? null : app.getDownloadUrl();
        this.privacyUrl = app.getPrivacyUrl();
        this.permissionUrl = app.getPermissionUrl();
        this.functionDescUrl = app.getFunctionDescUrl();
        this.score = app.getScore();
    }
}
