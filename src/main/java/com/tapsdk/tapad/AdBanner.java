package com.tapsdk.tapad;

/** The visible splash countdown: its ticks write "跳过 N" through the text sink into the skip view. */
public final class AdBanner extends CountdownView {

    public interface TextSink {
        void accept(String text);
    }

    public interface CountdownListener {
    }

    public final TextSink textSink;
    public CountdownListener listener;

    public AdBanner(TextSink textSink) {
        super();
        this.textSink = textSink;
    }
}
