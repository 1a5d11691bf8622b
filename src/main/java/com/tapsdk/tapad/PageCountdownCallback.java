package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The end of the splash's countdown: its state is finished and the time-over is told if due. */
public final class PageCountdownCallback implements CountdownTicker.Callback {
    public final SplashCountdown page;
    public final AdInfo adInfo;
    public final String splashType;

    public PageCountdownCallback(SplashCountdown page, AdInfo adInfo, String splashType) {
        this.page = page;
        this.adInfo = adInfo;
        this.splashType = splashType;
    }

    @Override
    public void onStart(long remainingMillis) {
    }

    @Override
    public void onTick(long remainingMillis) {
    }

    @Override
    public void onFinish() {
        // The finished flag is set before stop and the time-over check run. With no controller,
        // only this flag is skipped.
        if (page.controller != null) {
            page.controller.state.finished.set(true);
        }
        page.stop();
        page.splashView.checkTimeOver();
    }
}
