package com.tapsdk.tapad;

/**
 * The ticks of an {@link AdTimerController}'s countdown, handed to the controller and its listener.
 */
public final class TimerCallback implements CountdownTimer.TickListener {
    public final AdTimerController controller;

    public TimerCallback(AdTimerController controller) {
        this.controller = controller;
    }

    @Override
    public void onTick(long remainingMillis) {
        // The remaining time is stored before the listener hears of it, so both see the same
        // value.
        controller.remainingDuration = remainingMillis;
        controller.listener.onProgress(remainingMillis);
    }

    @Override
    public void onFinish() {
        // Zero is stored before finish, so the controller reads as done while finish runs.
        controller.remainingDuration = 0;
        controller.finish();
    }
}
