package com.tapsdk.tapad;

public final class DownloadControl extends CountdownView {
    public final BaseSplashView task;

    @Override
    public final void start() {
        // Ending the countdown sends a DestroyEvent and drops the timer, so start cannot destroy
        // it twice.
        AdBanner countdownTimer = task.countdownTimer;
        CountdownTimer countdown = countdownTimer.countdown;
        if (countdown != null) {
            countdown.handleEvent(new DestroyEvent());
            countdownTimer.countdown = null;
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
