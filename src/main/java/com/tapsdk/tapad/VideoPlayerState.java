package com.tapsdk.tapad;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the state and callbacks for a video material view.
 */
public final class VideoPlayerState {

    public final ImageView coverImage;
    public final VideoSurfaceView videoView;
    public VideoPlayer player;
    public PlaybackMonitor playbackMonitor;
    public boolean stopped = false;
    public VideoEventListener listener;
    /** The player's wrapper, whose media player draws on the surface once it exists. */
    public SurfaceMediaPlayerWrapper mediaPlayerWrapper;
    public final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);

    public VideoPlayerState(ImageView coverImage, VideoSurfaceView videoView) {
        this.coverImage = coverImage;
        this.videoView = videoView;
    }

    /**
     * prepared and finished are atomic because player callbacks may set them off the UI thread.
     * Playback starts only when both are true.
     */
    public final AtomicBoolean prepared = new AtomicBoolean(false);
    public final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Listener interface for video playback events.
     */
    public interface VideoEventListener {
    }

    private void onVideoPrepared(MediaPlayer videoMediaPlayer) {
        finished.set(true);
        // VideoPlayer runs this when the media has prepared: finished marks it ready, so playback
        // starts here once the surface is ready (prepared), or when the surface comes.
        player.onPrepared();
        tryStartPlayback();
        if (listener != null) {
            BaseSplashView splashView = ((SplashVideoListener) listener).splashView;
            ViewabilityTracker tracker = splashView.viewabilityTracker;
            if (tracker != null) {
                tracker.reportComplete(splashView.adInfo, splashView.getSplashType());
            }
        }
    }

    private void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The mp getters are used instead of the width and height arguments, and reports with a
        // zero size are ignored.
        if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
            int vw = mp.getVideoWidth();
            int vh = mp.getVideoHeight();

            // 设置视频本征尺寸
            if (videoView != null) {
                videoView.setVideoSize(vw, vh);
            }

            // 通知布局变化
            if (listener != null) {
                ((SplashVideoListener) listener).splashView.onLayoutChanged(vw, vh);
            }
        }
    }

    /**
     * Hides the cover image immediately once the player has started.
     * Safe to call multiple times.
     */
    public void hideCover() {
        try {
            boolean shouldHide = player != null && player.player.isPlaying();
            if (shouldHide && coverImage != null) {
                // Any running fade is cancelled first so its end listener cannot act on a cover
                // that is already hidden.
                coverImage.animate().cancel();
                coverImage.setAlpha(0f);
                coverImage.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers playback listeners on the player and prepares it.
     */
    public void bindPlayer() {
        VideoPlayer videoPlayer = this.player;
        // Nothing happens until a player is attached, so bindPlayer must run after player is set.
        if (videoPlayer == null) {
            return;
        }

        videoPlayer.setListeners(
                this::onVideoPrepared,
                (mp, what, extra) -> false,
                this::onVideoSizeChanged
        );
    }


    /**
     * Attempts to start video playback if conditions are met.
     * Only starts if both finished and prepared flags are true.
     */
    public void tryStartPlayback() {
        // Once stopped is true, no later flag change can restart playback.
        if (stopped) {
            return;
        }

        // Start playback muted once both flags are set
        if (finished.get() && prepared.get()) {
            if (player != null) {
                // Playback is always muted here, including the restart after completion.
                player.setVolume(0.0F, 0.0F);
                player.start();
            }

            if (coverImage != null) {
                // Fade out the cover image
                coverImage.animate().alpha(0f)
                        .setDuration(500)
                        .setListener(new CoverFadeListener(this));
            }

            // Notify the viewability tracker
            if (listener != null) {
                ViewabilityTracker tracker = ((SplashVideoListener) listener).splashView.viewabilityTracker;
                if (tracker != null) {
                    // The start is reported on every restart that passes the checks, not only the
                    // first one.
                    tracker.events.reportStart();
                }
            }
        }
    }
}
