/*
 * Each DownloadPresenter callback follows one pattern on the portrait playable activity: it
 * updates the drawer view, then the completion view. Each update passes progress as a fraction, a
 * visibility for the progress display and an enabled flag. Views that are null are skipped, and
 * most updates also need the view to be visible, so a callback may change nothing.
 * onDownloadCompleted also hands an install event back to the presenter.
 */
package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Portrait_Activity;

/**
 * Mirrors download progress onto the drawer and completion views of the portrait playable
 * activity; each view is updated only while it exists and is visible.
 */
public final class PlayablePortraitProgressListener implements DownloadPresenter.PrepareListener {
    public final Stub_Playable_Portrait_Activity activity;
    public final AdInfo adInfo;

    public PlayablePortraitProgressListener(Stub_Playable_Portrait_Activity activity, AdInfo adInfo) {
        this.activity = activity;
        this.adInfo = adInfo;
    }

    @Override
    public final void onDownloadPaused() {
        // Without a presenter, the paused display falls back to 0 progress instead of failing.
        int progress = activity.downloadPresenter != null ? activity.downloadPresenter.getDownloadProgress() : 0;

        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            // Progress arrives as a percent and is divided by 100 in float, so 37 becomes 0.37;
            // the bar stays enabled while paused.
            activity.drawerView.updateAvatarProgress(progress * 1.0f / 100, View.VISIBLE, true);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setProgress(progress * 1.0f / 100, View.VISIBLE, true);
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onProgress(int progress) {
        // The progress bar is only flagged as enabled while the download presenter reports state 3;
        // a missing presenter counts as disabled.
        final boolean progressEnabled = activity.downloadPresenter != null && activity.downloadPresenter.getDownloadStatus() == 3;

        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.updateAvatarProgress(progress * 1.0f / 100, View.VISIBLE, progressEnabled);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            // The completion view gets the same fraction and flag as the drawer, then refresh
            // redraws it.
            activity.completeView.setProgress(progress * 1.0f / 100, View.VISIBLE, progressEnabled);
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadCompleted() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            // A completed download shows full progress, 1f, but hides the progress display and
            // brings the interaction button back.
            activity.drawerView.setInteractionVisibility(View.VISIBLE);
            activity.drawerView.updateAvatarProgress(1f, View.GONE, true);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            // The completion view's state is set to VISIBLE here and in the failed and canceled
            // cases, and to INVISIBLE only while pending.
            activity.completeView.setState(View.VISIBLE);
            activity.completeView.setProgress(1f, View.GONE, true);
            activity.completeView.refresh();
        }
        // This dereferences downloadPresenter without the null check the other callbacks use, so a
        // completed download with no presenter throws.
        activity.downloadPresenter.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
    }

    @Override
    public final void onPrepare() {
        // Unlike in the other callbacks, the drawer is updated here whenever it exists, whether or
        // not it is visible.
        if (activity.drawerView != null) {
            // Status 1 shows an empty bar at 0, and any other status passes -1f instead; in both
            // cases the display is visible and disabled.
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.drawerView.updateAvatarProgress(0, View.VISIBLE, false);
            } else {
                activity.drawerView.updateAvatarProgress(-1f, View.VISIBLE, false);
            }
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.completeView.setProgress(0, View.VISIBLE, false);
            } else {
                activity.completeView.setProgress(-1f, View.VISIBLE, false);
            }
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onInstallReady() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            // Install ready only resets the drawer's interaction state and refreshes the
            // completion view, leaving the progress as it was.
            activity.drawerView.updateInteractionState(false);
        }
        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadFailed() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.setInteractionVisibility(View.VISIBLE);
            // A failed download resets progress to 0 and hides the display, disabled, while the
            // interaction button comes back.
            activity.drawerView.updateAvatarProgress(0, View.GONE, false);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setState(View.VISIBLE);
            activity.completeView.setProgress(0, View.GONE, false);
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadPending() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            // The drawer's button is gone here and the completion view's only invisible, unlike
            // the visible button of the other callbacks.
            activity.drawerView.setInteractionVisibility(View.GONE);
            // Makes the same choice between 0 for status 1 and -1f for any other status as
            // onPrepare does.
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.drawerView.updateAvatarProgress(0, View.VISIBLE, false);
            } else {
                activity.drawerView.updateAvatarProgress(-1f, View.VISIBLE, false);
            }
            // The only callback that passes true to updateInteractionState; every other one passes
            // false.
            activity.drawerView.updateInteractionState(true);
        }
        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setState(View.INVISIBLE);
            if (activity.downloadPresenter.getDownloadStatus() == 1) {
                activity.completeView.setProgress(0, View.VISIBLE, false);
            } else {
                activity.completeView.setProgress(-1f, View.VISIBLE, false);
            }
            activity.completeView.refresh();
        }
    }

    @Override
    public final void onDownloadCanceled() {
        if (activity.drawerView != null && activity.drawerView.getVisibility() == View.VISIBLE) {
            activity.drawerView.setInteractionVisibility(View.VISIBLE);
            // A cancel keeps the display visible and enabled, but at -1f rather than at the last
            // progress.
            activity.drawerView.updateAvatarProgress(-1f, View.VISIBLE, true);
            activity.drawerView.updateInteractionState(false);
        }

        if (activity.completeView != null && activity.completeView.getVisibility() == View.VISIBLE) {
            activity.completeView.setState(View.VISIBLE);
            activity.completeView.setProgress(-1f, View.VISIBLE, true);
            activity.completeView.refresh();
        }
    }
}
