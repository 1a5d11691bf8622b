/*
 * Controls the pause bubble over the landscape ad video: showing the bubble pauses playback, and
 * hiding it either resumes playback or opens the ad. The owner's resumeEnabled flag links the
 * callbacks. onBubbleShow clears it when it pauses, and onBubbleHide resumes only when it finds
 * the flag cleared, so each pause is matched by at most one resume.
 */
package com.tapsdk.tapad.stub.activity;

import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.internal.ui.views.video.ControlPausedButtonFrameLayout;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

public final class LandscapePausedButtonListener implements ControlPausedButtonFrameLayout.BubbleVisibleChangedListener {

    public final LandscapePreparedListener preparedListener;

    public LandscapePausedButtonListener(LandscapePreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void onBubbleHide(boolean pressed) {
        if (pressed) {
            InteractionInfo btnInteractionInfo = preparedListener.adInfo.btnInteractionInfo;

            DownloadPresenter downloadPresenter = preparedListener.owner.downloadPresenter;
            // In this download state a press only resumes playback; otherwise it triggers the ad interaction
            if (btnInteractionInfo != null &&
                btnInteractionInfo.interactionType == 1 &&
                downloadPresenter != null &&
                downloadPresenter.getDownloadStatus() == 2
            ) {
                // A set flag means nothing was paused; a cleared flag falls through to the shared
                // resume at the end.
                if (preparedListener.owner.resumeEnabled) {
                    return;
                }
            } else {
                // Any other press opens the ad with the activity and 0, then sets the flag without
                // calling resumePlayback, so the video is not restarted here.
                preparedListener.owner.landscapeBannerView.openAdClick(preparedListener.owner, 0);
                if (!preparedListener.owner.resumeEnabled) {
                    preparedListener.owner.resumeEnabled = true;
                }
                return;
            }
        } else if (preparedListener.owner.resumeEnabled) {
            return;
        }

        // Reached only with the flag cleared. For example, pressed, type 1, status 2 and flag
        // false set the flag to true, then playback resumes.
        preparedListener.owner.resumeEnabled = true;
        preparedListener.owner.resumePlayback();
    }

    @Override
    public boolean isBubbleEnabled() {
        AdInfo adInfo = preparedListener.adInfo;

        // When the button interaction is type 1 and the download state is 2, the bubble is
        // disabled; a null adInfo or presenter keeps it enabled.
        if (adInfo != null &&
            adInfo.btnInteractionInfo != null &&
            adInfo.btnInteractionInfo.interactionType == 1 &&
            preparedListener.owner.downloadPresenter != null &&
            preparedListener.owner.downloadPresenter.getDownloadStatus() == 2
        ) {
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
