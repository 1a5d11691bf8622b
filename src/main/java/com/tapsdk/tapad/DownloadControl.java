package com.tapsdk.tapad;

public final class DownloadControl extends CountdownView {
    public final BaseSplashView task;
    /** The splash's click handler, which keeps this countdown's state. */
    public ClickTracker controller;

    @Override
    public final void start() {
        // Ending the countdown sends a DestroyEvent and drops the timer, so start cannot destroy
        // it twice.
        SkipCountdown countdownTimer = task.countdownTimer;
        CountdownTicker countdown = countdownTimer.timer;
        if (countdown != null) {
            countdown.handleEvent(new DestroyEvent());
            countdownTimer.timer = null;
        }
    }

    @Override
    public final void stop() {
        // Only marks the banner countdown as finished; the timer itself keeps running until start
        // is called.
        task.countdownTimer.finished.set(true);
    }

    public DownloadControl(BaseSplashView splashView) {
        super();
        this.task = splashView;
    }
}
