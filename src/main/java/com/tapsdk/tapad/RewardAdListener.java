package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Portrait_Activity;

/**
 * Mirrors download progress onto the drawer and completion views of the portrait playable
 * activity; each view is updated only while it exists and is visible.
 */
public final class RewardAdListener implements DownloadPresenter.PrepareListener {
    public final Stub_Playable_Portrait_Activity activity;
    public final AdInfo adInfo;

    public RewardAdListener(Stub_Playable_Portrait_Activity activity, AdInfo adInfo) {
        this.activity = activity;
        this.adInfo = adInfo;
    }

    @Override
    public final void onDownloadStarted() {
        int progress = activity.downloadPresenter != null ? activity.downloadPresenter.getDownloadProgress() : 0;

        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            // Progress arrives as a percentage and is scaled to a fraction, so 45 becomes 0.45f.
            activity.drawerView.updateAvatarProgress(progress * 1.0f / 100, 0, true);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setProgress(progress * 1.0f / 100, 0, true);
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onProgress(int progress) {
        // The progress bar is only flagged as enabled while the reward controller reports state 3;
        // a missing controller counts as disabled.
        final boolean progressEnabled = activity.downloadPresenter != null && activity.downloadPresenter.getDownloadStatus() == 3;

        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.updateAvatarProgress(progress * 1.0f / 100, 0, progressEnabled);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setProgress(progress * 1.0f / 100, 0, progressEnabled);
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadPaused() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.setInteractionVisibility(0);
            activity.drawerView.updateAvatarProgress(1f, View.GONE, true);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setState(0);
            activity.completeView.setProgress(1f, View.GONE, true);
            activity.completeView.refresh();
        }
        // This dereferences rewardController without the null check the other callbacks use, so a
        // pause with no controller throws.
        activity.downloadPresenter.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
    }

    @Override
    public final void onPrepare() {
        if (activity.drawerView != null) {
            // The drawer branch skips the visibility check that every other drawer update applies.
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.drawerView.updateAvatarProgress(0, 0, false);
            } else {
                activity.drawerView.updateAvatarProgress(-1f, 0, false);
            }
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.completeView.setProgress(0, 0, false);
            } else {
                activity.completeView.setProgress(-1f, 0, false);
            }
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onInstallReady() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.updateInteractionState(false);
        }
        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadFailed() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.setInteractionVisibility(0);
            activity.drawerView.updateAvatarProgress(0, View.GONE, false);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setState(0);
            activity.completeView.setProgress(0, View.GONE, false);
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadPending() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            // The drawer and completion views take different state codes here (8 and 4), unlike
            // the shared 0 in the other callbacks.
            activity.drawerView.setInteractionVisibility(8);
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.drawerView.updateAvatarProgress(0, 0, false);
            } else {
                activity.drawerView.updateAvatarProgress(-1f, 0, false);
            }
            activity.drawerView.updateInteractionState(true);
        }
        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setState(4);
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.completeView.setProgress(0, 0, false);
            } else {
                activity.completeView.setProgress(-1f, 0, false);
            }
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadFinished() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.setInteractionVisibility(0);
            activity.drawerView.updateAvatarProgress(-1f, 0, true);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setState(0);
            activity.completeView.setProgress(-1f, 0, true);
            activity.completeView.refresh();
        }
    }
}
