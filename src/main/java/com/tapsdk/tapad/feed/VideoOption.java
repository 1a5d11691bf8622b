package com.tapsdk.tapad.feed;

/** How a feed ad's video plays: by default it starts as soon as it is ready. */
public final class VideoOption {

    public final boolean autoPlay;

    /**
     * Private: every VideoOption comes from Builder.build.
     */
    private VideoOption(Builder builder) {
        this.autoPlay = builder.autoPlay;
    }

    public static final class Builder {

        private boolean autoPlay = true;

        public Builder autoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
