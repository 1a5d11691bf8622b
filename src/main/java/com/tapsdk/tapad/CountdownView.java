/*
 * Countdown state: started and finished flags, a ticker reference, the remaining time and a
 * TextView; the constructor zeroes the time and leaves textView null.
 */
package com.tapsdk.tapad;

import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 倒计时显示组件
 */
public class CountdownView {
    public final TextView textView;
    public final AtomicBoolean started = new AtomicBoolean(false);
    public CountdownTicker timer;
    public long remainingTime = 0;
    public final AtomicBoolean finished;

    public CountdownView() {
        new AtomicBoolean(false);
        finished = new AtomicBoolean(false);
        remainingTime = 0L;
        textView = null;
    }

    public void start() {
        throw null;
    }

    public void stop() {
        throw null;
    }
}
