package com.tapsdk.tapad.internal.ui.views.playable;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.PlayableLoadingListener;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The playable screen's loading page, over the page while it loads: the app's name and a progress bar that fills in
 * {@link #PROGRESS_MILLIS}, a close and a sound button. It goes once both the bar is full and the game is ready.
 */
public class PlayableLoadingPageView extends FrameLayout {

    public static final long PROGRESS_MILLIS = 3000L;

    public interface Callback {
        boolean isMuted();

        /** The page is done: take it off the screen. */
        void onDismiss();

        void onClose();

        void onToggleSound();
    }

    /** 1 landscape, 0 portrait. */
    public final int orientation;
    public Callback callback;
    public ValueAnimator progressAnimator;
    public ImageView volumeImageView;
    /**
     * These flags are volatile so writes from other threads are seen.
     */
    public volatile boolean gameReady = false;
    public volatile boolean progressFinished = false;
    public volatile boolean released = false;

    public PlayableLoadingPageView(Context context, int orientation) {
        super(context);
        this.orientation = orientation;
        LayoutInflater.from(context).inflate(R.layout.tapad_view_playable_loading, this, true);
        // Clickable, so touches on the loading page do not reach the page beneath it.
        setClickable(true);
    }

    /**
     * The callback must be non-null, since showSound reads it right away. The bar goes from 0 to
     * 100 over 3000 ms, so it is at 50 after 1500 ms. PlayableLoadingListener hears when the
     * animation ends.
     */
    public void setup(AdInfo adInfo, Activity activity, Callback callback) {
        this.callback = callback;
        TextView name = findViewById(R.id.loadingAppNameTextView);
        if (adInfo != null && adInfo.appInfo != null) {
            name.setText(adInfo.appInfo.appName);
        }
        findViewById(R.id.loadingCloseTextView).setOnClickListener(v -> callback.onClose());
        volumeImageView = findViewById(R.id.loadingVolumeImageView);
        showSound();
        volumeImageView.setOnClickListener(v -> {
            callback.onToggleSound();
            showSound();
        });
        ProgressBar bar = findViewById(R.id.loadingProgressBar);
        progressAnimator = ValueAnimator.ofInt(0, 100);
        progressAnimator.setDuration(PROGRESS_MILLIS);
        progressAnimator.addUpdateListener(animation -> bar.setProgress((Integer) animation.getAnimatedValue()));
        progressAnimator.addListener(new PlayableLoadingListener(this));
        progressAnimator.start();
    }

    private void showSound() {
        // Reads the callback's current state, so calling it after a toggle shows the new state.
        volumeImageView.setImageResource(callback.isMuted() ? R.drawable.tapad_ic_sound_off : R.drawable.tapad_ic_sound_on);
    }

    /** Once: the page is done. */
    public void dismiss() {
        // Ensures onDismiss runs only once, even when the full bar and the ready game both lead
        // here. release() does not set this flag.
        if (released) {
            return;
        }
        released = true;
        if (callback != null) {
            callback.onDismiss();
        }
    }

    public void release() {
        if (progressAnimator != null) {
            // Listeners go first: cancel() would otherwise report a cancel and an end to
            // PlayableLoadingListener.
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
    }
}
