/*
 * Forwards download state to a WavesBannerView. Progress values above 10 move its progress bar,
 * and every state change makes the banner refresh its download display.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.views.banner.WavesBannerView;

/**
 * 下载状态回调，更新横幅视图中的进度条。
 */
public final class WavesBannerDownloadListener implements DownloadPresenter.DownloadView {
    public final WavesBannerView banner;

    public WavesBannerDownloadListener(WavesBannerView banner) {
        this.banner = banner;
    }

    @Override
    public final void onProgress(int progress) {
        // Values of 10 or below leave the bar unchanged: for example, 8 is ignored and 11 is
        // shown.
        if (progress > 10) {
            banner.progressBar.setProgress(progress);
        }
    }

    @Override
    public final void onDownloadCompleted() {
        // A finished download also sends an InstallEvent for the same ad to the banner's presenter
        // after the view is refreshed.
        banner.updateDownloadState();
        banner.presenter.handle(new DownloadPresenter.InstallEvent(
                banner.adInfo));
    }

    @Override
    public final void onInstallReady() {
        banner.updateDownloadState();
    }

    @Override
    public final void onDownloadPending() {
        banner.updateDownloadState();
    }

    @Override
    public final void onDownloadCanceled() {
        banner.updateDownloadState();
    }
}
