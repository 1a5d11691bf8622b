package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

/**
 * The interstitial ad's screen over the media's activity: the video (InterstitialVideoController) on its cover, and
 * the close button, which appears once the ad's incentive time has passed since the show.
 */
public final class InterstitialPresenter {

    /** The shown ad's callbacks: InterstitialAdDelegate. */
    public interface Delegate {
        void onShow();

        void onClose();
    }

    /** Hands the controller its presenter. */
    public static final class VideoCallback implements InterstitialVideoController.InterstitialListener {
        public final InterstitialPresenter outer;

        public VideoCallback(InterstitialPresenter outer) {
            this.outer = outer;
        }
    }

    public final Context context;
    public final AdInfo adInfo;
    public final Delegate delegate;
    public View rootView;
    public InterstitialVideoController controller;
    public View closeButton;
    /** Seconds from the show until the close button appears. */
    public int closeButtonDelay;
    public long shownAt;

    public InterstitialPresenter(Activity activity, AdInfo adInfo, Delegate delegate) {
        this.context = activity;
        this.adInfo = adInfo;
        this.delegate = delegate;
        // Copied at construction. incentiveTime is in seconds, and 0 makes the close button
        // visible from the start.
        this.closeButtonDelay = adInfo.incentiveTime;
    }

    public void show() {
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        // Not attached yet (false): content only supplies the layout params, and the view is added
        // after the controller is built.
        rootView = LayoutInflater.from(context).inflate(R.layout.tapad_interstitial_video, content, false);
        closeButton = rootView.findViewById(R.id.interstitialCloseButton);
        closeButton.setVisibility(closeButtonDelay == 0 ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> close());
        controller = new InterstitialVideoController(context,
                (VideoSurfaceView) rootView.findViewById(R.id.interstitialVideoSurfaceView),
                (ImageView) rootView.findViewById(R.id.interstitialCoverImageView),
                (FrameLayout) rootView.findViewById(R.id.interstitialVideoContainer),
                (FrameLayout) rootView.findViewById(R.id.interstitialClickArea),
                (ImageView) rootView.findViewById(R.id.interstitialSoundImageView), new VideoCallback(this));
        controller.adInfo = adInfo;
        // Only the first video is used; an empty list throws here, before the screen is added.
        VideoInfo video = (VideoInfo) adInfo.materialInfo.videoInfoList.get(0);
        if (video.coverImage != null) {
            ImageLoader.loadImage(controller.coverImage, video.coverImage.imageUrl);
        }
        content.addView(rootView);
        // Taken after the view is added and before playback starts, so the close delay counts from
        // the show, not from video preparation.
        shownAt = SystemClock.uptimeMillis();
        delegate.onShow();
        controller.startPlayback(video.url);
    }

    /** True once the delay has passed since the show (a video prepared late): the close button shows at once. */
    public boolean isEnabled(int delaySeconds) {
        // Example: a 5 s delay and 6000 ms since the show give 6000 >= 5000, which is true. The
        // long multiply keeps large delays from overflowing an int.
        return SystemClock.uptimeMillis() - shownAt >= delaySeconds * 1000L;
    }

    /** Shows the close button when the delay, counted from the show, has passed. */
    public void startCountdown(int delaySeconds) {
        // Example: a 5 s delay with 2 s already shown posts after 3000 ms; an elapsed delay posts
        // at once.
        closeButton.postDelayed(() -> closeButton.setVisibility(View.VISIBLE),
                Math.max(0, delaySeconds * 1000L - (SystemClock.uptimeMillis() - shownAt)));
    }

    public void close() {
        controller.isReleased = true;
        if (controller.playerWrapper != null) {
            controller.playerWrapper.release();
        }
        ((ViewGroup) rootView.getParent()).removeView(rootView);
        delegate.onClose();
    }
}
