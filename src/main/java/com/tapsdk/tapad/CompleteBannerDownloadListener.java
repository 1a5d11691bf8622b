package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardCompleteBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * {@link DownloadPresenter.AdReadyListener} 实现
 */
public final class CompleteBannerDownloadListener implements DownloadPresenter.AdReadyListener {

    /**
     * 广告视图实例
     */
    public final NewRewardCompleteBannerView view;
    /**
     * 广告
     */
    public final AdInfo info;

    /**
     * Only holds the view and the ad; every callback below redraws the view through updateViews.
     */
    public CompleteBannerDownloadListener(NewRewardCompleteBannerView view, AdInfo info) {
        this.view = view;
        this.info = info;
    }

    @Override
    public void onProgress(int percent) {
        if (view.avatarSurfaceView != null) {
            // A percent of 0 to 100 becomes a 0 to 1 fraction; e.g. 45 gives 0.45.
            float progress = percent / 100f;
            // The handler returns a status code, and the code 3 is treated as paused.
            boolean isPaused = view.interactionHandler.getDownloadStatus() == 3;
            view.avatarSurfaceView.updateProgress(0, progress, isPaused, 0);
        }

        // Runs even without an avatar view, so the rest of the banner still updates.
        view.updateViews();
    }

    @Override
    public void onDownloadPaused() {
        view.updateViews();

        if (view.avatarSurfaceView != null) {
            DownloadPresenter handler = view.interactionHandler;
            if (handler != null) {
                // This callback carries no percentage, so it is read again from the handler; e.g.
                // 60 gives 0.6.
                float progress = handler.getDownloadProgress() / 100f;
                // While the download is paused, the avatar shows the reported percentage in its paused
                // style.
                view.avatarSurfaceView.updateProgress(0, progress, true, 0);
            }
        }
    }

    @Override
    public void onDownloadCompleted() {
        view.updateViews();
        // The download-completed callback also sends an event for this ad through the handler.
        view.interactionHandler.dispatchEvent(new DownloadPresenter.InstallEvent(info));
    }

    @Override
    public void onInstallReady() {
        view.updateViews();

        if (view.avatarSurfaceView != null) {
            // Argument 8 in the first slot goes with a finished or idle state, here with the full
            // progress 1; the methods below pass -1 to mean no progress.
            view.avatarSurfaceView.updateProgress(8, 1f, false, 0);
        }
    }

    @Override
    public void onAdReady() {
        view.updateViews();

        if (view.avatarSurfaceView != null) {
            // Same call as a failed download: no progress is shown.
            view.avatarSurfaceView.updateProgress(8, -1f, false, 0);
        }
    }

    @Override
    public void onDownloadFailed() {
        view.updateViews();

        if (view.avatarSurfaceView != null) {
            view.avatarSurfaceView.updateProgress(8, -1f, false, 0);
        }
    }

    @Override
    public void onDownloadPending() {
        view.updateViews();

        if (view.avatarSurfaceView != null) {
            // Pending starts the avatar at zero progress in its normal style.
            view.avatarSurfaceView.updateProgress(0, 0f, false, 0);
        }
    }

    @Override
    public void onDownloadCanceled() {
        view.updateViews();

        if (view.avatarSurfaceView != null) {
            // Cancel shows zero progress, not the -1 of a failure.
            view.avatarSurfaceView.updateProgress(8, 0f, false, 0);
        }
    }
}
