package com.tapsdk.tapad;

import android.os.CountDownTimer;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The running part of a CountdownTicker: ticks each second on the main thread, keeping the remaining time. */
public final class ProgressTimer extends CountDownTimer {
    public final CountdownTicker ticker;
    public final AdInfo adInfo;

    public ProgressTimer(CountdownTicker ticker, long millis, AdInfo adInfo) {
        // Ticks every 1000 ms. remainingTime is stored before the callback, so the callback can
        // read it.
        super(millis, 1000L);
        this.ticker = ticker;
        this.adInfo = adInfo;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        ticker.remainingTime = millisUntilFinished;
        ticker.callback.onTick(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        // Set to 0 and marked not running before onFinish, so the callback sees the ticker
        // stopped.
        ticker.remainingTime = 0;
        ticker.running = false;
        ticker.callback.onFinish();
    }
}
