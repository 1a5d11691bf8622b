/*
 * Hands each download state of one feed ad on to the listener the media set on that ad. Every
 * callback reads feedAd.downloadListener afresh, so a listener set later gets the next state, and
 * each callback does nothing while no listener is set. The install-ready signal also writes the
 * listener into feedAd.installedListener, which it shares with FeedAd.
 */
package com.tapsdk.tapad;

/**
 * The feed ad's view on its download: hands each state on to the media's download listener (a cancelled download as
 * idle).
 */
public final class FeedAdCallback implements DownloadPresenter.DownloadView {
    public final FeedAd feedAd;

    public FeedAdCallback(FeedAd feedAd) {
        this.feedAd = feedAd;
    }

    @Override
    public void onDownloadPending() {
        if (feedAd.downloadListener != null) {
            feedAd.downloadListener.onDownloadStart();
        }
    }

    @Override
    public void onDownloadPaused() {
        if (feedAd.downloadListener != null) {
            feedAd.downloadListener.onDownloadPause();
        }
    }

    @Override
    public void onDownloadCompleted() {
        if (feedAd.downloadListener != null) {
            feedAd.downloadListener.onDownloadComplete();
        }
    }

    @Override
    public void onDownloadCanceled() {
        if (feedAd.downloadListener != null) {
            feedAd.downloadListener.onIdle();
        }
    }

    @Override
    public void onDownloadFailed() {
        if (feedAd.downloadListener != null) {
            feedAd.downloadListener.onDownloadError();
        }
    }

    /** Told once per listener, as FeedAd tells it. */
    @Override
    public void onInstallReady() {
        // Example: listener A gets onInstalled and becomes installedListener, so a second
        // install-ready signal with A still set is skipped. Once the media sets listener B, B
        // differs from A, so B is told once.
        if (feedAd.downloadListener != null && feedAd.downloadListener != feedAd.installedListener) {
            // Stored before the call, so onInstalled counts as told even if the listener throws.
            feedAd.installedListener = feedAd.downloadListener;
            feedAd.downloadListener.onInstalled();
        }
    }

    @Override
    public void onProgress(int progress) {
        if (feedAd.downloadListener != null) {
            feedAd.downloadListener.onUpdateDownloadProgress(progress);
        }
    }
}
