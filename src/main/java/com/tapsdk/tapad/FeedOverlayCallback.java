/*
 * Connects a Lottie overlay's host callbacks to the video view that the feed ad keeps for its
 * current container. Each callback looks up that container's FeedAdVideoView and does nothing when
 * the container or its view is missing. Showing the reward pauses the video, closing the reward
 * may resume it, and closing the overlay passes control to the view.
 */
package com.tapsdk.tapad;

import android.view.ViewGroup;

import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayHost;

public final class FeedOverlayCallback implements LottieOverlayHost.HostCallback {
    public final FeedAd host;
    public FeedOverlayCallback(FeedAd host) {
        this.host = host;
    }

    @Override
    public final void onRewardShown() {
        FeedAd feedAd = host;
        ViewGroup container = feedAd.adContainer;
        if (container != null) {
            FeedAdVideoView videoView = feedAd.videoRenderViews.get(container);
            if (videoView != null) {
                // The overlay flag is set before the pause is tried, so it stays true even if the
                // player check or the pause throws. Any such exception is swallowed.
                videoView.overlayShowing = true;
                try {
                    VideoPlayer player = videoView.player;
                    if (player != null && player.player.isPlaying()) {
                        videoView.player.pause();
                        videoView.playState = 3; // PAUSED
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public final void onRewardClosed() {
        FeedAd feedAd = host;
        ViewGroup container = feedAd.adContainer;
            if (container != null) {
                FeedAdVideoView videoView = feedAd.videoRenderViews.get(container);
                if (videoView != null) {
                    videoView.overlayShowing = false;
                    // Playback restarts only for a prepared video that has neither completed nor
                    // been released, so closing the reward over a finished or torn-down view
                    // leaves it stopped.
                    if (videoView.prepared && !videoView.completed && !videoView.released) {
                        videoView.startPlayback();
                    }
                }
        }
    }

    @Override
    public final void onClosed() {
        FeedAd feedAd = host;
        ViewGroup container = feedAd.adContainer;
        if (container != null) {
            FeedAdVideoView videoView = feedAd.videoRenderViews.get(container);
            if (videoView != null) {
                videoView.onOverlayClosed();
            }
        }
    }
}
