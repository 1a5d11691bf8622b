/*
 * Drives one feed ad's video inside a frame that stacks the video surface, a cover image over it,
 * and a volume button in the bottom end corner. bind builds the player once and wires the inner
 * PlayerListener to both the surface and the player. The player's prepared event sets prepared
 * and, with auto-play on, goes through startPlay to startPlayback. startPlay is held back by
 * forbiddenPlay and overlayShowing. The volume lives in the shared volumeState, so a toggle here
 * is stored in preferences and picked up by the next bind of any view. After release, bind builds
 * no player and startPlayback plays nothing.
 */
package com.tapsdk.tapad.internal.feed.views;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.ExposureMonitor;
import com.tapsdk.tapad.FeedAd;
import com.tapsdk.tapad.ImageLoader;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.PreferenceManager;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.SurfaceMediaPlayerWrapper;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.VideoPlayer;
import com.tapsdk.tapad.VideoVolumeState;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

/**
 * Plays a feed ad's first video in the ad's container: its cover until it plays, a volume button, auto-play as the
 * video option says unless the media has forbidden play, paused while the ad's overlay shows; its first start sends
 * the ad's video view monitor URLs.
 */
public class FeedAdVideoView extends FrameLayout {

    /**
     * playState starts at 0, which means the video has never started; startPlayback relies on that
     * value to send the view monitors on the first start only.
     */
    public static final int PLAY_STATE_PLAYING = 2;
    public static final int PLAY_STATE_PAUSED = 3;

    public VideoVolumeState volumeState;
    public int volume;
    public TapFeedAd.VideoAdListener videoAdListener;
    public FeedAd feedAd;
    public VideoPlayer player;
    public PlayerListener playerListener;
    /**
     * While true, startPlay does nothing; onOverlayClosed clears it and tries to play again.
     */
    public boolean overlayShowing;
    /**
     * These flags gate startPlayback: it needs prepared, and it refuses once completed or
     * released. completed is set at the end of the video and is never cleared here.
     */
    public boolean prepared;
    public boolean completed;
    public boolean released;
    public int playState;
    private boolean inUserController;
    private boolean forbiddenPlay;
    private VideoOption videoOption = new VideoOption.Builder().build();
    private ExposureMonitor exposureMonitor;
    private final VideoSurfaceView surfaceView;
    private final ImageView coverView;
    private final ImageView volumeView;

    public FeedAdVideoView(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
        surfaceView = new VideoSurfaceView(activity);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverView = new ImageView(activity);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        volumeView = new ImageView(activity);
        volumeView.setId(R.id.tapad_feed_volume);
        // The button is 32 dp square: a density of 2.0 gives 64 px, and 3.0 gives 96 px.
        int size = (int) (32 * activity.getResources().getDisplayMetrics().density);
        addView(volumeView, new LayoutParams(size, size, Gravity.END | Gravity.BOTTOM));
        volumeView.setOnClickListener(v -> toggleVolume());
    }

    /** Shows the ad's video here; the player is made once, on the first bind. */
    public void bind(FeedAd ad) {
        feedAd = ad;
        // The shared volume is read on every bind, even a rebind after the player exists, so the
        // icon follows a toggle made on another feed view.
        volume = volumeState.volume;
        updateVolumeIcon();
        AdInfo adInfo = ad.adInfo;
        // Only the first bind of a live view whose ad has at least one video builds a player. A
        // later bind just swaps feedAd and refreshes the volume icon.
        if (player != null || released || adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }
        VideoInfo video = adInfo.materialInfo.videoInfoList.get(0);
        ImageLoader.loadImage(coverView, video.coverImage != null ? video.coverImage.imageUrl : null);
        SurfaceMediaPlayerWrapper engine = new SurfaceMediaPlayerWrapper();
        player = new VideoPlayer(engine, adInfo.trackBackData.requestId, adInfo.trackId, "feed");
        playerListener = new PlayerListener();
        try {
            // If the source cannot be set, the error is logged and no listeners are attached, so
            // prepared never turns true and startPlayback stays a no-op; player is already
            // non-null, so a later bind does not try again.
            player.setDataSource(getContext(), Uri.parse(video.url));
        } catch (Exception e) {
            TapADLogger.e("feed video source failed", e);
            return;
        }
        // The surface callbacks attach and detach the display, completion comes straight from the
        // engine, and prepare, error and size events come through the player.
        surfaceView.getHolder().addCallback(playerListener);
        engine.setOnCompletionListener(playerListener);
        player.setListeners(playerListener, playerListener, playerListener);
    }

    public void startPlayback() {
        if (!prepared || completed || released || player == null) {
            return;
        }
        // Volume is applied before every start, so a toggle made while paused, or on another view,
        // takes effect.
        applyVolume();
        // Only the very first start (playState 0) sends the video view monitor URLs; a resume
        // after stopPlay leaves playState at 3, so it sends none.
        if (playState == 0) {
            MonitorReporter.trackEventsWithFilter(feedAd.adInfo.videoViewMonitorUrls, null,
                    feedAd.adInfo.getVideoViewMonitorHeaderListWrapper());
        }
        player.start();
        playState = PLAY_STATE_PLAYING;
        // The cover hides on start and comes back on completion or on an error.
        coverView.setVisibility(View.GONE);
        if (exposureMonitor != null) {
            exposureMonitor.onPlaybackStarted();
        }
    }

    public void startPlay() {
        // This is the gated entry used by auto-play and onOverlayClosed; startPlayback itself
        // checks neither the play ban nor the overlay.
        if (!forbiddenPlay && !overlayShowing) {
            startPlayback();
        }
    }

    public void stopPlay() {
        // Only a video that is actually playing is paused, so playState is left as it was when
        // nothing plays.
        if (player != null && player.player.isPlaying()) {
            player.pause();
            playState = PLAY_STATE_PAUSED;
        }
    }

    public void release() {
        // The flag is set before anything else, so later bind and startPlayback calls stay no-ops
        // even when no player was ever made.
        released = true;
        if (player != null) {
            player.release();
            player = null;
            // With player null, onPrepared and the surface callbacks ignore any late events.
            playerListener = null;
        }
    }

    public void onOverlayClosed() {
        overlayShowing = false;
        startPlay();
    }

    public void applyVolume() {
        if (player != null) {
            // volume works as a 0/1 flag: 1 plays both channels at full level, and any other value
            // mutes them.
            float level = volume == 1 ? 1f : 0f;
            player.setVolume(level, level);
        }
    }

    public void updateVolumeIcon() {
        volumeView.setImageResource(volume == 1 ? R.drawable.tapad_ic_sound_on : R.drawable.tapad_ic_sound_off);
    }

    /** The volume button: the sound of every feed video of the loader, kept for the next ones. */
    private void toggleVolume() {
        // This flips the shared state and stores it under settings_volume_state, so other views
        // read the new value on their next bind.
        volumeState.volume = volume == 1 ? 0 : 1;
        PreferenceManager.getInstance().put("settings_volume_state", String.valueOf(volumeState.volume), 2);
        volume = volumeState.volume;
        applyVolume();
        updateVolumeIcon();
        if (videoAdListener != null && feedAd != null) {
            if (volume == 1) {
                videoAdListener.onVideoVolumeOpen(feedAd);
            } else {
                videoAdListener.onVideoVolumeClose(feedAd);
            }
        }
    }

    public boolean getInUserController() {
        return inUserController;
    }

    public void setInUserController(boolean inUserController) {
        this.inUserController = inUserController;
    }

    public void setForbiddenPlay(boolean forbidden) {
        this.forbiddenPlay = forbidden;
    }

    public void setVolumeVisible(boolean visible) {
        volumeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVideoAdListener(TapFeedAd.VideoAdListener listener) {
        this.videoAdListener = listener;
    }

    public void setVideoOption(VideoOption option) {
        this.videoOption = option;
    }

    public void setExposureHandler(ExposureMonitor monitor) {
        this.exposureMonitor = monitor;
    }

    /** The player's and the surface's events. */
    public final class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // A preparation that finishes after release is ignored.
            if (player == null) {
                return;
            }
            player.onPrepared();
            prepared = true;
            // Without auto-play, the video waits for an outside startPlay or startPlayback call.
            if (videoOption.autoPlay) {
                startPlay();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            TapADLogger.e("feed video error " + what + "/" + extra);
            coverView.setVisibility(View.VISIBLE);
            // Returning true marks the error as handled, which by MediaPlayer's contract keeps
            // onCompletion from firing for it; completed stays false.
            return true;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            surfaceView.setVideoSize(width, height);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            completed = true;
            coverView.setVisibility(View.VISIBLE);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The display is attached only if the inner media player exists when the surface is
            // created.
            if (player != null && player.player.mediaPlayer != null) {
                player.player.mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (player != null && player.player.mediaPlayer != null) {
                // Detaching the display keeps the media player off a surface that no longer
                // exists.
                player.player.mediaPlayer.setDisplay(null);
            }
        }
    }
}
