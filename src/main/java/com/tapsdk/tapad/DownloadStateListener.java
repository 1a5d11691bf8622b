/*
 * Adapts download callbacks for a landscape reward banner: every state change and every progress
 * update just asks the banner to refresh its interaction button.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardLandscapeBannerView;

/** The landscape banner's view of its ad's download: each change redraws the button. */
public final class DownloadStateListener implements DownloadPresenter.DownloadView {
    public final NewRewardLandscapeBannerView bannerView;

    public DownloadStateListener(NewRewardLandscapeBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onDownloadPaused() {
        // No state is kept here, so every callback makes the same redraw call.
        bannerView.refreshInteractionButton();
    }

    @Override
    public void onDownloadPending() {
        bannerView.refreshInteractionButton();
    }

    @Override
    public void onDownloadCompleted() {
        bannerView.refreshInteractionButton();
    }

    @Override
    public void onDownloadCanceled() {
        bannerView.refreshInteractionButton();
    }

    @Override
    public void onDownloadFailed() {
        bannerView.refreshInteractionButton();
    }

    @Override
    public void onInstallReady() {
        bannerView.refreshInteractionButton();
    }

    @Override
    public void onProgress(int progress) {
        // The progress value is not passed on; refreshInteractionButton runs once per progress
        // callback.
        bannerView.refreshInteractionButton();
    }
}
