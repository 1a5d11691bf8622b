package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The countdown shown in the skip view: "跳过 N", N the whole seconds left, rounded up. */
public final class BannerCountdownCallback implements CountdownTicker.Callback {
    public final AdBanner banner;
    public final AdInfo adInfo;
    public final String splashType;

    public BannerCountdownCallback(AdBanner banner, AdInfo adInfo, String splashType) {
        this.banner = banner;
        this.adInfo = adInfo;
        this.splashType = splashType;
    }

    @Override
    public void onStart(long remainingMillis) {
        onTick(remainingMillis);
    }

    @Override
    public void onTick(long remainingMillis) {
        banner.remainingTime = remainingMillis;
        banner.textSink.accept("\u8df3\u8fc7 " + (remainingMillis + 999) / 1000);
    }

    @Override
    public void onFinish() {
        banner.finished.set(true);
        banner.textSink.accept("\u8df3\u8fc7");
    }
}
