package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The splash's clicks and skip: a click is reported and handled (landing page or download) as a splash click, then
 * told to the listener; a skip ends the countdown once. It is the controller of its countdown page.
 */
public final class ClickTracker {

    public interface Listener {
        void onAdClick();

        void onAdSkip();
    }

    /** The splash countdown's state. */
    public static final class State {
        /**
         * AtomicBooleans, so compareAndSet lets a single caller win, as handleButtonClick does
         * with skipped.
         */
        public final AtomicBoolean finished = new AtomicBoolean(false);
        public final AtomicBoolean timeOverNotified = new AtomicBoolean(false);
        public final AtomicBoolean skipped = new AtomicBoolean(false);
    }

    public final SplashCountdown page;
    /** The splash's download presenter, which a click on a download ad drives. */
    public final DownloadPresenter downloadPresenter;
    public final State state = new State();
    public Listener listener;
    public long showTime;

    public ClickTracker(SplashCountdown page, DownloadPresenter downloadPresenter) {
        this.page = page;
        this.downloadPresenter = downloadPresenter;
        if (page != null) {
            // The page is wired back to this tracker here, before any click or skip can reach it.
            page.controller = this;
        }
    }

    /** A click on an area of the splash: the overlay (source 15), the notification (16), else a button (0). */
    public void handleClick(Activity activity, AdInfo adInfo, String splashType, String area) {
        // Any other area, null included, is source 0.
        int source = "overlay".equals(area) ? 15 : "notification".equals(area) ? 16 : 0;
        click(activity, adInfo, source);
    }

    /** A tap on the shake view. */
    public void onShakeClick(Activity activity, AdInfo adInfo) {
        // 2 is the shake view's source.
        onShakeClick(activity, adInfo, 2);
    }

    /** A shake: source 2 for the shake view, 4 to 9 for the axis whose rotation or speed passed its threshold. */
    public void onShakeClick(Activity activity, AdInfo adInfo, int source) {
        click(activity, adInfo, source);
    }

    /** Reported and handled as the ad's interaction says: a shake too opens the landing page of a non-download ad. */
    private void click(Activity activity, AdInfo adInfo, int source) {
        // Without an activity or an ad the click is dropped, and the listener is not told.
        if (activity == null || adInfo == null) {
            return;
        }
        // The click is handled first; the listener hears of it only afterwards.
        AdInteractionUtils.handleClick(activity, adInfo, downloadPresenter, source, true, false, AdType.SplashAd);
        if (listener != null) {
            listener.onAdClick();
        }
    }

    /** The skip button: the first press ends the countdown and tells the listener; later presses do nothing. */
    public void handleButtonClick(AdInfo adInfo, String splashType) {
        // compareAndSet lets exactly one press through, even when two come from different threads.
        if (!state.skipped.compareAndSet(false, true)) {
            return;
        }
        if (page != null) {
            // The countdown ends before the listener is told of the skip.
            page.start();
        }
        if (listener != null) {
            listener.onAdSkip();
        }
    }
}
