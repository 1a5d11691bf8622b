package com.tapsdk.tapad.internal.ui.lottie;

import android.content.Context;
import android.widget.ImageView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.tapsdk.tapad.LottieResourceCache;
import com.tapsdk.tapad.MainThread;
import com.tapsdk.tapad.log.TapADLogger;

/**
 * An ImageView that plays a Lottie animation loaded from a URL through LottieResourceCache. Its
 * drawable is the LottieDrawable from the start, so animator listeners can be added before the
 * animation has loaded.
 */
public class DirichletLottieView extends ImageView {

    /**
     * The same drawable is kept until release, so listeners added early survive loading.
     */
    private final LottieDrawable drawable = new LottieDrawable();
    private boolean loop;
    private boolean autoPlay;
    private boolean visible;
    private boolean released;
    private boolean started;

    public DirichletLottieView(Context context) {
        super(context);
        setImageDrawable(drawable);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setRepeatCount(int count) {
        drawable.setRepeatCount(count);
    }

    public void setSpeed(float speed) {
        drawable.setSpeed(speed);
    }

    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setAutoScaleToFill(boolean fill) {
        setScaleType(fill ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    public void setAnimationFromUrl(String url) {
        // Every call starts a new load; the result arrives through JsonLoadCallback.
        LottieResourceCache.getInstance().load(url, new JsonLoadCallback());
    }

    /** Visible plays the animation (from where it stands once loaded), hidden pauses it. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            drawable.pauseAnimation();
        } else {
            // the drawable's own visibility follows its window's, which may not have caught up yet
            drawable.setVisible(true, false);
            if (drawable.getComposition() != null) {
                play();
            }
        }
    }

    public void release() {
        released = true;
        // Cancelled and stripped before detaching; the released flag makes a load that arrives
        // later return early.
        drawable.cancelAnimation();
        drawable.removeAllAnimatorListeners();
        drawable.clearComposition();
        setImageDrawable(null);
    }

    private void play() {
        if (loop) {
            drawable.setRepeatCount(LottieDrawable.INFINITE);
        }
        // started tells a first play, which runs from the start, apart from a resume after a
        // pause.
        if (started) {
            drawable.resumeAnimation();
        } else {
            started = true;
            drawable.playAnimation();
        }
    }

    private void onLoaded(LottieComposition composition) {
        // A composition that arrives after release is dropped.
        if (released) {
            return;
        }
        drawable.setComposition(composition);
        // the drawable's size is known only now
        setImageDrawable(null);
        setImageDrawable(drawable);
        // Auto-play starts the animation once loaded even while the view is hidden.
        if (visible || autoPlay) {
            play();
        }
    }

    /** Parses the JSON off the main thread, then sets it on the main thread. */
    public final class JsonLoadCallback implements LottieResourceCache.LoadCallback {
        public void onSuccess(String json) {
            // A null cache key leaves this composition out of Lottie's own cache.
            LottieResult<LottieComposition> result = LottieCompositionFactory.fromJsonStringSync(json, null);
            if (result.getValue() != null) {
                MainThread.post(() -> onLoaded(result.getValue()));
            } else {
                // A parse failure is only logged; the drawable stays empty.
                onError(new Exception(result.getException()));
            }
        }

        public void onError(Exception e) {
            TapADLogger.e("Lottie load failed", e);
        }
    }
}
