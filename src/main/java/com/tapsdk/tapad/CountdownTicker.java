package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The splash countdown of SplashSettings.getCountdownDuration() ms: the callback hears its start, a tick each
 * second and its end, once. It can be paused (timer cancelled, remainingTime kept) and resumed with a new timer.
 */
public final class CountdownTicker {

    public interface Callback {
        void onStart(long remainingMillis);

        void onTick(long remainingMillis);

        void onFinish();
    }

    public static final class Params {
        public final AdInfo adInfo;

        public Params(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    public final Callback callback;
    public ProgressTimer timer;
    public volatile boolean running;
    public long remainingTime;

    public CountdownTicker(Callback callback) {
        this.callback = callback;
    }

    public void start(Params params) {
        remainingTime = SplashSettings.getCountdownDuration();
        timer = new ProgressTimer(this, remainingTime, params.adInfo);
        timer.start();
        // Running is set before onStart, so the callback already sees the countdown as running.
        running = true;
        // onStart gets the full duration in ms.
        callback.onStart(remainingTime);
    }

    /** The splash is gone: the countdown stops without telling its end. */
    public void handleEvent(DestroyEvent event) {
        // Null when start never ran; the countdown still ends up marked as not running.
        if (timer != null) {
            timer.cancel();
        }
        running = false;
    }
}
