package com.tapsdk.tapad.feed;

/** The media's options for an express-rendered feed ad; the video option reaches the ad's video. */
public final class FeedOption {

    public final VideoOption videoOption;

    private FeedOption(Builder builder) {
        // Null when videoOption was never set; TapFeedAdView then leaves the ad's video option
        // unchanged.
        this.videoOption = builder.videoOption;
    }

    public static final class Builder {

        private VideoOption videoOption;

        public Builder videoOption(VideoOption videoOption) {
            this.videoOption = videoOption;
            return this;
        }

        public FeedOption build() {
            return new FeedOption(this);
        }
    }
}
