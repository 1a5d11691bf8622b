/*
 * Adapts download presenter callbacks to one banner view. Every state change and every progress
 * tick leads to the same refreshButton call, which takes no argument.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardPortraitBannerView;

/** The portrait banner's view of its ad's download: each change redraws the button. */
public final class PortraitDownloadStateListener implements DownloadPresenter.DownloadView {
    public final NewRewardPortraitBannerView bannerView;

    public PortraitDownloadStateListener(NewRewardPortraitBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onDownloadPaused() {
        bannerView.refreshButton();
    }

    @Override
    public void onDownloadPending() {
        bannerView.refreshButton();
    }

    @Override
    public void onDownloadCompleted() {
        bannerView.refreshButton();
    }

    @Override
    public void onDownloadCanceled() {
        bannerView.refreshButton();
    }

    @Override
    public void onDownloadFailed() {
        bannerView.refreshButton();
    }

    @Override
    public void onInstallReady() {
        bannerView.refreshButton();
    }

    @Override
    public void onProgress(int progress) {
        // The progress value is dropped here; refreshButton is not given it.
        bannerView.refreshButton();
    }
}
