/*
 * Controls the pause bubble over the portrait ad video with the same resumeEnabled handshake as
 * the landscape listener. onBubbleShow clears the owner's flag when it pauses, and onBubbleHide
 * resumes only when it finds the flag cleared. Here the special case is a type 1 interaction with
 * download status 3, and any other press opens the ad through the portrait banner.
 */
package com.tapsdk.tapad.stub.activity;

import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.internal.ui.views.video.ControlPausedButtonFrameLayout;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

/**
 * Portrait counterpart of the pause bubble listener; its skip condition also requires
 * adCallback to be non-null.
 */
public final class PortraitPausedButtonListener implements ControlPausedButtonFrameLayout.BubbleVisibleChangedListener {

    public final PortraitPreparedListener preparedListener;

    public PortraitPausedButtonListener(PortraitPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void onBubbleHide(boolean pressed) {
        if (pressed) {
            InteractionInfo btnInteractionInfo = preparedListener.adInfo.btnInteractionInfo;

            // In this download state a press only resumes playback; otherwise it triggers the ad interaction
            if (btnInteractionInfo != null &&
                    btnInteractionInfo.interactionType == 1 &&
                    preparedListener.owner.adCallback != null &&
                    preparedListener.owner.downloadPresenter != null &&
                    preparedListener.owner.downloadPresenter.getDownloadStatus() == 3
            ) {
                // A set flag means nothing was paused; a cleared flag falls through to the shared
                // resume at the end.
                if (preparedListener.owner.resumeEnabled) {
                    return;
                }
            } else {
                // Opens the ad with the activity and 0, then sets the flag without calling
                // resumePlayback, so the video is not restarted here.
                preparedListener.owner.portraitBannerView.openAdClick(preparedListener.owner, 0);
                if (!preparedListener.owner.resumeEnabled) {
                    preparedListener.owner.resumeEnabled = true;
                }
                return;
            }
        } else if (preparedListener.owner.resumeEnabled) {
            return;
        }

        // Reached only with the flag cleared. For example, pressed, type 1, non-null adCallback,
        // status 3 and flag false set the flag to true, then playback resumes.
        preparedListener.owner.resumeEnabled = true;
        preparedListener.owner.resumePlayback();
    }

    @Override
    public boolean isBubbleEnabled() {
        AdInfo adInfo = preparedListener.adInfo;

        // Type 1 interaction with download state 3 disables the bubble; a null adInfo or presenter
        // leaves it enabled.
        if (adInfo != null &&
            adInfo.btnInteractionInfo != null &&
            adInfo.btnInteractionInfo.interactionType == 1 &&
            preparedListener.owner.downloadPresenter != null &&
            preparedListener.owner.downloadPresenter.getDownloadStatus() == 3) {
            return false;
        }
        return true;
    }

    @Override
    public void onBubbleShow() {
        // In reward-controller states 4 and 5, showing the bubble leaves playback running.
        if (DownloadStateChecker.isState(preparedListener.owner.rewardController.state, 4) ||
                DownloadStateChecker.isState(preparedListener.owner.rewardController.state, 5)) {
            return;
        }
        if (preparedListener.owner.resumeEnabled) {
            preparedListener.owner.resumeEnabled = false;
            preparedListener.owner.pausePlayback(true);
        }
    }
}
