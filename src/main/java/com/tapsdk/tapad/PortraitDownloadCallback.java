/*
 * Maps download-state callbacks onto the UI of the Stub_Standard_Portrait_Activity it was built
 * with. Every callback resets banner animations, and all but onProgress and onDownloadPending
 * resync the paused-button text through syncPausedInteractionText. Completion, ad-ready, failure
 * and cancellation show the interaction views of both the portrait and the complete banner.
 * Pending hides them, while pause, progress and install-ready leave them as they are. Completion
 * alone also dispatches an InstallEvent to the activity's download presenter.
 */
package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardCompleteBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.NewRewardPortraitBannerView;
import com.tapsdk.tapad.internal.ui.views.video.ControlPausedButtonFrameLayout;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

public final class PortraitDownloadCallback implements DownloadPresenter.AdReadyListener {
    public final Stub_Standard_Portrait_Activity activity;
    public final AdInfo adInfo;

    public PortraitDownloadCallback(Stub_Standard_Portrait_Activity activity, AdInfo adInfo) {
        this.activity = activity;
        this.adInfo = adInfo;
    }

    @Override
    public final void onDownloadPaused() {
        // Pause and install-ready leave visibility and avatar progress untouched, changing only
        // the animations and the paused-button text.
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
        Stub_Standard_Portrait_Activity.syncPausedInteractionText(activity);
    }

    @Override
    public final void onProgress(int progress) {
        // Multiplying by 1.0f first forces float division, so progress 45 becomes 0.45f; plain int
        // division would give 0 for every value below 100.
        Stub_Standard_Portrait_Activity.dispatchAvatarProgress(activity, View.VISIBLE, 1.0f * progress / 100, false);
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
    }

    @Override
    public final void onDownloadCompleted() {
        // Completion restores both banners' interaction views before the install event below is
        // dispatched.
        NewRewardPortraitBannerView portraitBannerView = activity.portraitBannerView;
        if (portraitBannerView != null) {
            portraitBannerView.interactionFrameLayout.setVisibility(View.VISIBLE);
        }
        NewRewardCompleteBannerView completeBannerView = activity.completeBannerView;
        if (completeBannerView != null) {
            completeBannerView.interactionView.setVisibility(View.VISIBLE);
        }
        // Hides the avatar progress at the full value 1f with the final flag true.
        Stub_Standard_Portrait_Activity.dispatchAvatarProgress(activity, View.GONE, 1f, true);
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
        // 触发安装事件
        activity.downloadPresenter.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
        Stub_Standard_Portrait_Activity.syncPausedInteractionText(activity);
    }

    @Override
    public final void onInstallReady() {
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
        Stub_Standard_Portrait_Activity.syncPausedInteractionText(activity);
    }

    @Override
    public final void onAdReady() {
        // The same UI changes as a completed download, but no install event is dispatched.
        NewRewardPortraitBannerView portraitBannerView = activity.portraitBannerView;
        if (portraitBannerView != null) {
            portraitBannerView.interactionFrameLayout.setVisibility(View.VISIBLE);
        }
        NewRewardCompleteBannerView completeBannerView = activity.completeBannerView;
        if (completeBannerView != null) {
            completeBannerView.interactionView.setVisibility(View.VISIBLE);
        }
        Stub_Standard_Portrait_Activity.dispatchAvatarProgress(activity, View.GONE, 1f, true);
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
        Stub_Standard_Portrait_Activity.syncPausedInteractionText(activity);
    }

    @Override
    public final void onDownloadFailed() {
        NewRewardPortraitBannerView portraitBannerView = activity.portraitBannerView;
        if (portraitBannerView != null) {
            portraitBannerView.interactionFrameLayout.setVisibility(View.VISIBLE);
        }
        NewRewardCompleteBannerView completeBannerView = activity.completeBannerView;
        if (completeBannerView != null) {
            completeBannerView.interactionView.setVisibility(View.VISIBLE);
        }
        // Failure hides the avatar at 0f with the flag false, unlike completion's 1f and true.
        Stub_Standard_Portrait_Activity.dispatchAvatarProgress(activity, View.GONE, 0f, false);
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
        Stub_Standard_Portrait_Activity.syncPausedInteractionText(activity);
    }

    @Override
    public final void onDownloadPending() {
        NewRewardPortraitBannerView portraitBannerView = activity.portraitBannerView;
        if (portraitBannerView != null) {
            // Pending is the only state that hides the interaction views; the avatar progress
            // stays visible, starting at 0f.
            portraitBannerView.interactionFrameLayout.setVisibility(View.GONE);
        }
        NewRewardCompleteBannerView completeBannerView = activity.completeBannerView;
        if (completeBannerView != null) {
            completeBannerView.interactionView.setVisibility(View.GONE);
        }
        Stub_Standard_Portrait_Activity.dispatchAvatarProgress(activity, View.VISIBLE, 0f, false);
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
        // The reward popup is offered the first time a download is pending; showRewardPopup shows it once.
        activity.tryShowRewardPopup("download");
        ControlPausedButtonFrameLayout pausedButtonLayout = activity.pausedButtonLayout;
        if (pausedButtonLayout != null) {
            // Copies the portrait banner's current text to the paused button and puts it in the
            // unpaused state, instead of calling syncPausedInteractionText as the other callbacks
            // do.
            pausedButtonLayout.setInteractionText(activity.portraitBannerView.getInteractionText());
            activity.pausedButtonLayout.setPausedState(false);
        }
    }

    @Override
    public final void onDownloadCanceled() {
        NewRewardPortraitBannerView portraitBannerView = activity.portraitBannerView;
        if (portraitBannerView != null) {
            portraitBannerView.interactionFrameLayout.setVisibility(View.VISIBLE);
        }
        NewRewardCompleteBannerView completeBannerView = activity.completeBannerView;
        if (completeBannerView != null) {
            completeBannerView.interactionView.setVisibility(View.VISIBLE);
        }
        // -1 is passed as the progress value for the cancelled state.
        Stub_Standard_Portrait_Activity.dispatchAvatarProgress(activity, View.VISIBLE, -1f, true);
        Stub_Standard_Portrait_Activity.resetBannerAnimations(activity);
        Stub_Standard_Portrait_Activity.syncPausedInteractionText(activity);
    }
}
