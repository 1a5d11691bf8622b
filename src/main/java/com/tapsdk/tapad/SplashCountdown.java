/*
 * Adapts a splash view's SkipCountdown to CountdownView. start() sends a DestroyEvent to any
 * running CountdownTicker and clears it, and stop() only sets the countdown's finished flag.
 */
package com.tapsdk.tapad;

public final class SplashCountdown extends CountdownView {
    public final BaseSplashView splashView;
    /** The splash's click handler, which keeps this countdown's state. */
    public ClickTracker controller;

    @Override
    public final void start() {
        SkipCountdown countdownTimer = splashView.countdownTimer;
        CountdownTicker countdown = countdownTimer.timer;
        if (countdown != null) {
            countdown.handleEvent(new DestroyEvent());
            countdownTimer.timer = null;
        }
    }

    @Override
    public final void stop() {
        splashView.countdownTimer.finished.set(true);
    }

    public SplashCountdown(BaseSplashView splashView) {
        super();
        this.splashView = splashView;
    }
}
