package com.tapsdk.tapad;

import android.graphics.Bitmap;

/**
 * The media's settings for the ad SDK, made with {@link Builder} and handed to {@link TapAdSdk#init}.
 */
public class TapAdConfig {

    /**
     * Plain fields filled by the Builder. build() hands out this same object.
     */
    public long mMediaId;
    public String mMediaName;
    public String mMediaKey;
    /** Null means version "1". */
    public String mMediaVersion;
    public boolean mIsDebug;
    public boolean shakeEnabled;
    public String mTapClientId;
    /** The media's global settings as a JSON text, sent with each ad request. */
    public String data;
    public Bitmap splashLogoBitmap;

    public static class Builder {

        /**
         * One config per Builder, so build() returns the same instance each time, and later
         * setters change it.
         */
        private final TapAdConfig config = new TapAdConfig();

        public Builder withMediaId(long mediaId) {
            config.mMediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            config.mMediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            config.mMediaKey = mediaKey;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            config.mIsDebug = debug;
            return this;
        }

        public Builder shakeEnabled(boolean enabled) {
            config.shakeEnabled = enabled;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            config.mTapClientId = tapClientId;
            return this;
        }

        /**
         * mMediaVersion, data and splashLogoBitmap have no setter here and keep their defaults
         * unless assigned directly.
         */
        public TapAdConfig build() {
            return config;
        }
    }
}
