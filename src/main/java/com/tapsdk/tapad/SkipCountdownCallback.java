/*
 * Writes the skip text on every countdown event; onStart runs a tick at once so the number shows
 * before the first interval passes.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The countdown shown in the skip view: "跳过 N", N the whole seconds left, rounded up. */
public final class SkipCountdownCallback implements CountdownTicker.Callback {
    public final SkipCountdown countdown;
    public final AdInfo adInfo;
    public final String splashType;

    public SkipCountdownCallback(SkipCountdown countdown, AdInfo adInfo, String splashType) {
        this.countdown = countdown;
        this.adInfo = adInfo;
        this.splashType = splashType;
    }

    @Override
    public void onStart(long remainingMillis) {
        onTick(remainingMillis);
    }

    @Override
    public void onTick(long remainingMillis) {
        countdown.remainingTime = remainingMillis;
        // Adding 999 rounds up: 4001 ms shows 5, 4000 ms shows 4, 1 ms shows 1 and 0 ms shows 0.
        countdown.textSink.accept("\u8df3\u8fc7 " + (remainingMillis + 999) / 1000);
    }

    @Override
    public void onFinish() {
        countdown.finished.set(true);
        countdown.textSink.accept("\u8df3\u8fc7");
    }
}
