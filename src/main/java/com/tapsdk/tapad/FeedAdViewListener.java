/*
 * Mirrors download events onto a feed ad view. Progress moves the view's progress bar, and
 * completion, install-ready, pending and canceled events refresh the view. Completion also sends
 * an install event for the ad through the view's interaction handler.
 */
package com.tapsdk.tapad;

import android.widget.ProgressBar;

import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Forwards download events to a feed ad view, attaching on a pause and detaching on failure.
 */
public final class FeedAdViewListener implements DownloadPresenter.DownloadView {
    public final TapFeedAdView feedView;

    public FeedAdViewListener(TapFeedAdView feedView) {
        this.feedView = feedView;
    }

    @Override
    public void onDownloadPaused() {
        ViewLifecycle.attach(this);
    }

    @Override
    public final void onProgress(int progress) {
        // Values up to 10 are dropped, so a reported 10 leaves the bar unchanged while 11 sets it.
        // A view without a progress bar ignores progress entirely.
        if (progress > 10 && feedView.progressBar != null) {
            feedView.progressBar.setProgress(progress);
        }
    }

    @Override
    public final void onDownloadCompleted() {
        // Completion does nothing, not even a refresh, until the view holds an ad that has ad
        // info.
        if (feedView.feedAd == null) {
            return;
        }

        // The view's ad is cast to FeedAd, so any other ad type throws ClassCastException here.
        AdInfo adInfo = ((FeedAd) feedView.feedAd).adInfo;
        if (adInfo == null) {
            return;
        }

        // The view is refreshed before the install event is dispatched.
        feedView.refresh();
        feedView.interactionHandler.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
    }

    @Override
    public final void onInstallReady() {
        feedView.refresh();
    }

    @Override
    public void onDownloadFailed() {
        ViewLifecycle.detach(this);
    }

    @Override
    public final void onDownloadPending() {
        feedView.refresh();
    }

    @Override
    public final void onDownloadCanceled() {
        feedView.refresh();
    }
}
