/*
 * Plays an interstitial ad's video in a surface view and keeps its sound toggle, tracking and
 * close-button countdown in step. startPlayback builds the player, sets its source from the URL,
 * attaches a surface callback that binds the media player to the display, and registers prepared
 * and size listeners; setup failures go to the delegate's error listener. Once the player reports
 * prepared, playback starts, volume follows the sound mode, exposure and video-view monitors fire,
 * the cover is swapped for the video and the close-button countdown may begin. isReleased and
 * isPausedByActivity are read only in safeStart, which skips starting when either is set.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * Video controller for interstitial video ads.
 */
public final class InterstitialVideoController {

    private static final int SOUND_OFF = 0;
    private static final int SOUND_ON = 1;

    public final Context context;
    public final VideoSurfaceView videoView;
    public final ImageView coverImage;
    public final FrameLayout videoContainer;
    public final FrameLayout clickArea;
    public final ImageView soundButton;

    public AdInfo adInfo;
    public VideoPlayer playerWrapper;
    public SurfaceMediaPlayerWrapper mediaWrapper;
    public final InterstitialListener listener;

    /**
     * Sound starts off, so the video plays muted until the click area is tapped.
     */
    public int soundMode = SOUND_OFF;
    /**
     * isPlaying starts true; safeStart starts the player only when both this and isPrepared are
     * true.
     */
    public boolean isPlaying = true;
    public boolean isPrepared = false;

    // Tracks whether the video surface currently exists
    public boolean isSurfaceCreated = false;

    /**
     * volatile makes a write from any thread visible to safeStart's check.
     */
    public volatile boolean isReleased = false;
    public boolean isPausedByActivity = false;

    public interface InterstitialListener {
    }

    public InterstitialVideoController(Context context,
                                VideoSurfaceView videoView,
                                ImageView coverImage,
                                FrameLayout videoContainer,
                                FrameLayout clickArea,
                                ImageView soundButton,
                                InterstitialPresenter.VideoCallback listener) {
        this.context = context;
        this.videoView = videoView;
        this.coverImage = coverImage;
        this.videoContainer = videoContainer;
        this.clickArea = clickArea;
        this.soundButton = soundButton;
        this.listener = listener;
        setupClickHandlers();
    }

    public final void setupClickHandlers() {
        // The click area, not the sound button, receives taps and toggles sound; the button only
        // reflects the mode.
        clickArea.setOnClickListener(v -> toggleSound());
    }

    /**
     * Start video playback with the given URL.
     */
    public final void startPlayback(String videoUrl) {
        try {
            SurfaceMediaPlayerWrapper mediaPlayerWrapper = new SurfaceMediaPlayerWrapper();

            // requestId and trackId stay null when adInfo or its track-back data is missing, and
            // the player receives them as they are.
            String requestId = null;
            String trackId = null;
            if (adInfo != null && adInfo.trackBackData != null) {
                requestId = adInfo.trackBackData.requestId;
            }
            if (adInfo != null) {
                trackId = adInfo.trackId;
            }

            playerWrapper = new VideoPlayer(mediaPlayerWrapper, requestId, trackId, "Interstitial");
            // The wrapper is kept in a field so the surface callback below can reach its media
            // player.
            mediaWrapper = mediaPlayerWrapper;

            // Set the video source
            try {
                playerWrapper.setDataSource(context, Uri.parse(videoUrl));
            } catch (Exception e) {
                // A bad source is logged and passed to the delegate's error listener, and setup
                // stops there, with no surface callback or player listeners attached.
                TapADLogger.e(e.getMessage(), e);
                if (listener != null) {
                    // The listener is cast to the presenter's VideoCallback to reach the
                    // presenter, and its delegate is cast to InterstitialAdDelegate.
                    InterstitialPresenter.Delegate delegate = ((InterstitialPresenter.VideoCallback) listener).outer.delegate;
                    if (delegate != null) {
                        InterstitialAdDelegate adDelegate = (InterstitialAdDelegate) delegate;
                        TapADLogger.e("InterstitialAdDelegate: Media error", e);
                        InterstitialAdCallbacks.ErrorListener errorListener = adDelegate.errorListener;
                        if (errorListener != null) {
                            errorListener.onError(e);
                        }
                    }
                }
                return;
            }

            // Setup surface callback
            videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    SurfaceMediaPlayerWrapper wrapper = mediaWrapper;
                    if (wrapper != null) {
                        // A media player is created if the wrapper has none; if creation fails,
                        // the error is only logged and the setDisplay call below then throws.
                        if (wrapper.mediaPlayer == null) {
                            try {
                                wrapper.mediaPlayer = new MediaPlayer();
                            } catch (Exception e) {
                                TapADLogger.e("SurfaceMediaPlayerWrapper: Failed to create MediaPlayer", e);
                            }
                        }
                        // setDisplay errors are logged and rethrown, which skips setting
                        // isSurfaceCreated, so it stays false.
                        try {
                            wrapper.mediaPlayer.setDisplay(holder);
                        } catch (Exception e) {
                            TapADLogger.e("SurfaceMediaPlayerWrapper: Error setting display", e);
                            throw e;
                        }
                    }
                    isSurfaceCreated = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    isSurfaceCreated = false;
                }
            });

            // Setup player callbacks
            playerWrapper.setListeners(
                    this::onVideoPrepared,
                    (MediaPlayer mp, int what, int extra) -> false,
                    this::onVideoSizeChanged
            );
        } catch (Exception e) {
            // Any other setup failure takes the same error-listener path as a bad source.
            TapADLogger.e(e.getMessage(), e);
            if (listener != null) {
                InterstitialPresenter.Delegate delegate = ((InterstitialPresenter.VideoCallback) listener).outer.delegate;
                if (delegate != null) {
                    InterstitialAdDelegate adDelegate = (InterstitialAdDelegate) delegate;
                    TapADLogger.e("InterstitialAdDelegate: Media error", e);
                    InterstitialAdCallbacks.ErrorListener errorListener = adDelegate.errorListener;
                    if (errorListener != null) {
                        errorListener.onError(e);
                    }
                }
            }
        }
    }

    /**
     * Called when video is prepared (readiness).
     */
    private void onVideoPrepared(MediaPlayer mp) {
        // isPrepared must be set before safeStart, whose start check requires it.
        isPrepared = true;
        playerWrapper.onPrepared();

        safeStart();

        if (playerWrapper != null) {
            // Both channels take the sound mode (muted at first, as the sound button shows) once prepared.
            float volume = soundMode == SOUND_ON ? 1.0f : 0.0f;
            playerWrapper.setVolume(volume, volume);
        }

        if (adInfo != null) {
            // Exposure tracking needs an exposure tracker; the origin exposure event with fixed
            // portrait video tags is sent only when track-back data is also present.
            if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null) {
                if (adInfo.trackBackData != null) {
                    HashMap<String, String> trackExtra = new HashMap<>();
                    trackExtra.put("render_type", "interstitial_graphic_portrait");
                    trackExtra.put("orientation", "portrait");
                    trackExtra.put("material_type", "video");
                    EventTracker.getInstance().trackOriginExposure(adInfo.trackBackData.requestId, adInfo.trackId, trackExtra);
                }
                adInfo.tapADTrackerObject.exposureTrackerObject.startTracking(videoView);
            }

            // Video-view monitor URLs are reported with their headers each time the player reports
            // prepared.
            if (adInfo.videoViewMonitorUrls != null) {
                MonitorReporter.trackEventsWithFilter(
                        adInfo.videoViewMonitorUrls,
                        null,
                        adInfo.getVideoViewMonitorHeaderListWrapper()
                );
            }
        }

        // Show the video player, hide cover image
        videoContainer.setVisibility(View.VISIBLE);
        coverImage.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        playerWrapper.player.start();

        // Update the presenter's close button
        if (listener != null) {
            // When the button exists, the context is alive, the delay is nonzero and
            // the presenter's isEnabled accepts it, the button is shown and the countdown starts. With a
            // nonzero delay that isEnabled rejects, the countdown starts but the button's
            // visibility is left as it is. A missing button, a dead context or a zero delay starts
            // nothing.
            InterstitialPresenter presenter = ((InterstitialPresenter.VideoCallback) listener).outer;
            int delaySeconds;
            int configuredDelay;
            // configuredDelay is assigned inside the condition, so the same value feeds both the
            // zero check and isEnabled.
            if (presenter.closeButton != null && ActivityExclusions.isAlive(presenter.context)
                    && (configuredDelay = presenter.closeButtonDelay) != 0 && presenter.isEnabled(configuredDelay)) {
                presenter.closeButton.setVisibility(View.VISIBLE);
                delaySeconds = presenter.closeButtonDelay;
            } else {
                // The button and context are checked again to tell which condition failed; only a
                // nonzero delay that isEnabled rejects reaches startCountdown from here.
                if (presenter.closeButton == null || !ActivityExclusions.isAlive(presenter.context)) {
                    return;
                }
                delaySeconds = presenter.closeButtonDelay;
                if (delaySeconds == 0 || presenter.isEnabled(delaySeconds)) {
                    return;
                }
            }
            presenter.startCountdown(delaySeconds);
        }
    }

    /**
     * Called when video size is detected.
     */
    private void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The size is read from the player rather than the callback arguments, and it is ignored
        // until both dimensions are positive.
        if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();

            videoView.setVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * Toggle sound on/off.
     */
    private void toggleSound() {
        // Volume changes at once when a player exists; otherwise the mode is applied when the
        // video is prepared.
        soundMode = (soundMode == SOUND_OFF) ? SOUND_ON : SOUND_OFF;

        if (soundMode == SOUND_ON) {

            if (playerWrapper != null) {
                playerWrapper.setVolume(1.0f, 1.0f);
            }
        } else {
            if (playerWrapper != null) {
                playerWrapper.setVolume(0.0f, 0.0f);
            }
        }

        updateSoundButtonUI();
    }

    /**
     * Update sound button UI.
     */
    private void updateSoundButtonUI() {
        int resource = (soundMode == SOUND_ON) ?
                R.drawable.tapad_ic_sound_on :
                R.drawable.tapad_ic_sound_off;
        soundButton.setImageResource(resource);
    }

    /**
     * Starts playback once prepared, unless released or paused.
     */
    public final void safeStart() {
        if (isReleased) {
            return;
        }

        if (isPausedByActivity) {
            return;
        }

        // An ad with no video entries never starts; materialInfo and its list must be non-null
        // whenever adInfo is set.
        if (adInfo== null || adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }

        if (isPrepared && isPlaying) {

            // start is skipped while the player is already playing, so repeated calls do not
            // restart it.
            if (playerWrapper != null && !playerWrapper.player.isPlaying()) {
                playerWrapper.start();
            }
        }
    }
}
