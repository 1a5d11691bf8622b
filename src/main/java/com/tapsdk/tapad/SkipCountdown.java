package com.tapsdk.tapad;

/** The visible splash countdown: its ticks write "跳过 N" through the text sink into the skip view. */
public final class SkipCountdown extends CountdownView {

    public interface TextSink {
        void accept(String text);
    }

    public interface CountdownListener {
    }

    public final TextSink textSink;
    /**
     * May stay null. The interface declares no methods, so nothing is called on it.
     */
    public CountdownListener listener;

    public SkipCountdown(TextSink textSink) {
        super();
        this.textSink = textSink;
    }
}
