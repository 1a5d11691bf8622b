/*
 * A FrameLayout overlay that holds one inner container with a DirichletLottieView. It fades in,
 * plays the animation, and closes on a click, a timer or the animation's end. The sequence is
 * scheduleShow(), which rebuilds the Lottie view and waits showDelay, then showContainer(), which
 * fades in, reports onShown and arms the auto-dismiss, then hide(), which fades out and reports
 * onClosed. The shown, hiding and destroyed flags turn repeated or overlapping calls into no-ops.
 * All timers run on one main-looper handler. destroy() and detaching cancel that handler's work
 * and set destroyed, which blocks any further show. setConfig() must come before scheduleShow().
 */
package com.tapsdk.tapad.internal.ui.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieDrawable;
import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.OverlayConfig;
import com.tapsdk.tapad.internal.ui.lottie.DirichletLottieView;

public class LottieOverlayView extends FrameLayout {

    // Close reason
    public enum CloseReason {
        USER_CLICK, AUTO_DISMISS, ANIMATION_END, LIFECYCLE
    }

    // Event listener interface
    public interface EventListener {
        void onShown();
        void onClosed(CloseReason reason);
        boolean shouldSuppress();
    }

    /**
     * Bound to the main looper. It runs showTask, dismissTask and the hide posted by
     * OverlayEndListener, so clearing its messages cancels all of them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // State management
    public boolean shown = false;
    /**
     * shown is true from the start of the fade-in until the fade-out ends. hiding is true only
     * during the fade-out. Together they keep show and hide from overlapping.
     */
    public boolean hiding = false;
    /**
     * Set by destroy() or by detaching, and never cleared, so this instance cannot be shown again
     * afterward.
     */
    public boolean destroyed = false;

    // Runnables
    public Runnable showTask;
    /**
     * The pending tasks are kept in fields so that hide, destroy and detach can remove them from
     * the handler.
     */
    public Runnable dismissTask;

    // Internal Views
    public FrameLayout container;
    /**
     * Replaced on every scheduleShow(); the previous instance is released first.
     */
    public DirichletLottieView lottieView;

    // Configuration
    public OverlayConfig config;
    public EventListener eventListener;

    // Animation end listener
    public OverlayEndListener animationEndListener;

    public LottieOverlayView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LottieOverlayView(final Context context,
                             final AttributeSet attrs,
                             final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The container is created once here and reused. buildLottieView() only changes its layout
        // params and contents.
        initContainer();
    }

    /**
     * Initialize container (single container design)
     */
    public void initContainer() {
        // Overlay hidden by default
        setVisibility(View.GONE);

        // Clip children to the overlay bounds
        setClipChildren(true);
        // The overlay starts GONE, so onMeasure reports 0x0 until it is shown.
        setClipToPadding(true);

        // Create container
        container = new FrameLayout(getContext());
        container.setClipChildren(true);
        container.setClipToPadding(true);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);

        // Add container to this overlay
        addView(container);
    }

    /**
     * Set configuration
     */
    public void setConfig(final OverlayConfig config) {
        this.config = config;
    }

    /**
     * Set event listener
     */
    public void setEventListener(final EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Schedule view show with showDelay support
     * Rebuilds lottieView to ensure fresh state on each show
     */
    public void scheduleShow() {
        // A disabled or missing config, or a destroyed view, shows nothing.
        if (destroyed || config == null || !config.enabled) {
            return;
        }

        // The Lottie view is built before the delay, so it is already in the container when the
        // fade-in starts.
        buildLottieView();

        // showDelay is in milliseconds. Example: 500 calls showContainer() through onShowTimeout()
        // about 500 ms later, after checking destroyed again.
        if (config.showDelay > 0) {
            showTask = () -> onShowTimeout();
            handler.postDelayed(showTask, config.showDelay);
        } else {
            // No delay, show immediately
            showContainer();
        }
    }

    /**
     * Finally display container content and start Lottie playback.
     */
    public void showContainer() {
        // shown is set at the start, so a second call during the fade-in returns here.
        if (shown || hiding || destroyed || config == null) {
            return;
        }

        shown = true;

        // Set overlay visible and fade in
        setVisibility(View.VISIBLE);
        // Alpha starts at 0 and animates to 1 over 250 ms.
        setAlpha(0f);

        animate()
                .alpha(1.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The listener is cleared because a ViewPropertyAnimator keeps its
                        // listener for later animations. Without this, the next fade would run
                        // this code again.
                        animate().setListener(null);

                        // Re-check destroyed state after animation
                        if (destroyed) {
                            return;
                        }

                        // Now make Lottie visible to trigger playback
                        if (lottieView != null) {
                            lottieView.setVisible(true);
                        }
                    }
                })
                .start();

        // Callback
        if (eventListener != null) {
            // onShown fires when the fade-in starts, not when it ends.
            eventListener.onShown();
        }

        // Schedule auto dismiss
        if (config.hideDelay > 0) {
            // A hideDelay of 0 or less turns off auto-dismiss. Example: 3000 calls
            // hide(AUTO_DISMISS) about 3 s after the fade-in starts.
            dismissTask = () -> onDismissTimeout();
            handler.postDelayed(dismissTask, config.hideDelay);
        }
    }

    /**
     * Hide overlay
     */
    public void hide(final CloseReason reason) {
        // Works only while shown and not already hiding. Before a delayed show has run, shown is
        // false, so this returns.
        if (!shown || hiding || destroyed) {
            return;
        }

        // Set before the fade starts, so a click, timer or animation-end arriving during the fade
        // does not start a second hide.
        hiding = true;


        // Cancel auto-dismiss
        if (dismissTask != null) {
            handler.removeCallbacks(dismissTask);
            dismissTask = null;
        }

        // Cancel pending showTask (defensive: ensure show is cancelled)
        if (showTask != null) {
            handler.removeCallbacks(showTask);
            showTask = null;
        }

        // Save listener reference before async operation
        final EventListener listener = eventListener;

        // Fade out and hide
        animate()
                .alpha(0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        animate().setListener(null);
                        // Resetting shown and hiding lets a later scheduleShow() show the overlay
                        // again.
                        setVisibility(View.GONE);
                        shown = false;
                        hiding = false;

                        // The listener captured before the fade is used, because destroy() clears
                        // eventListener. The destroyed check still stops onClosed once destroy()
                        // has run.
                        if (listener != null && !destroyed) {
                            listener.onClosed(reason);
                        }
                    }
                })
                .start();
        // The animation is hidden at once, while the overlay is still fading out.
        if (lottieView != null) {
            lottieView.setVisible(false);
        }
    }

    /**
     * Remove animation end listener
     */
    public void removeEndListener() {
        if (animationEndListener == null) {
            return;
        }

        // The end listener can only be detached when the drawable is a LottieDrawable; otherwise
        // only the field is cleared.
        if (lottieView != null && lottieView.getDrawable() instanceof LottieDrawable) {
            LottieDrawable drawable = (LottieDrawable) lottieView.getDrawable();
            drawable.removeAnimatorListener(animationEndListener);
        }

        animationEndListener = null;
    }

    /**
     * Build Lottie view (create new instance for fresh resources)
     */
    public void buildLottieView() {
        if (config == null) {
            return;
        }

        // Remove old animation end listener
        removeEndListener();

        // With no URL, the previous Lottie view and the container are left untouched.
        if (config.animationUrl == null) {
            return;
        }

        Context context = getContext();

        // The view of an earlier show is released before it is replaced.
        if (lottieView != null) {
            lottieView.release();
        }
        lottieView = new DirichletLottieView(context);
        lottieView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        lottieView.setLoop(config.loop);
        // Autoplay is off. Playback is meant to start when showContainer() makes the view visible
        // after the fade-in.
        lottieView.setRepeatCount(0);
        lottieView.setSpeed(1);
        lottieView.setScale(1);
        lottieView.setAutoPlay(false);
        // An empty URL still builds a view, but no animation is set on it.
        if (!config.animationUrl.isEmpty()) {
            lottieView.setAnimationFromUrl(config.animationUrl);
        }

        FrameLayout.LayoutParams layoutParams;

        // Full screen makes both the Lottie view and the container fill the overlay, cropping the
        // animation so that it covers the whole area.
        if (config.fullScreen) {
            layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lottieView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            lottieView.setAutoScaleToFill(true);
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(containerParams);
        } else {
            // Fixed-size mode gives the container and the Lottie view the same size, centered,
            // with the animation fitted inside.
            int width = config.width > 0
                    ? DisplayUtils.dpToPx(config.width)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = config.height > 0
                    ? DisplayUtils.dpToPx(config.height)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;

            layoutParams = new FrameLayout.LayoutParams(width, height);
            lottieView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, height);
            containerParams.gravity = Gravity.CENTER;
            container.setLayoutParams(containerParams);
        }

        layoutParams.gravity = Gravity.CENTER;
        lottieView.setLayoutParams(layoutParams);

        // The whole overlay is the click target.
        setOnClickListener(this::onClick);

        // Remove animation end listener
        removeEndListener();

        // Add animation end listener when not looping
        if (config != null && !config.loop
                && lottieView != null && lottieView.getDrawable() instanceof LottieDrawable) {
            // Only non-looping overlays close when the animation ends. The listener is attached
            // only if the drawable is already a LottieDrawable at this point.
            LottieDrawable drawable =
                    (LottieDrawable) lottieView.getDrawable();
            animationEndListener = new OverlayEndListener(this);
            drawable.addAnimatorListener(animationEndListener);
        }

        // Emptying the container keeps exactly one Lottie view in it.
        container.removeAllViews();
        container.addView(lottieView);
    }

    /**
     * Handle click event (internal method)
     */
    private void onClick(final View v) {
        // Notify listener
        if (eventListener != null) {
            // The return value is not used here. The host stores it in its suppressed flag and
            // reads it when onClosed arrives.
            eventListener.shouldSuppress();
        }

        // Auto dismiss if configured
        if (config.dismissOnClick) {
            // Without dismissOnClick, a click only triggers the shouldSuppress() notification.
            hide(CloseReason.USER_CLICK);
        }
    }

    /**
     * Handle showDelay timeout
     */
    private void onShowTimeout() {
        // Rechecked because the task can still run after destroy() when it was posted before the
        // handler was cleared.
        if (!destroyed) {
            showContainer();
        }
    }

    /**
     * Handle hideDelay timeout (auto-dismiss)
     */
    private void onDismissTimeout() {
        if (!destroyed) {
            hide(CloseReason.AUTO_DISMISS);
        }
    }

    /**
     * Destroy view and release all resources
     */
    public void destroy() {
        // Repeated calls are ignored.
        if (destroyed) {
            return;
        }

        destroyed = true;

        // Cancel all animations
        animate().cancel();
        animate().setListener(null);

        // Remove all callbacks
        handler.removeCallbacksAndMessages(null);
        // The handler was already cleared above, so these steps only reset the task fields.
        if (showTask != null) {
            handler.removeCallbacks(showTask);
            showTask = null;
        }
        if (dismissTask != null) {
            handler.removeCallbacks(dismissTask);
            dismissTask = null;
        }

        // Remove animation end listener
        removeEndListener();

        // Release Lottie view
        if (lottieView != null) {
            lottieView.release();
            lottieView = null;
        }
        // destroy() does not report onClosed itself, and it clears eventListener so that no close
        // is reported later.
        container.removeAllViews();

        // Reset state
        shown = false;
        hiding = false;

        // Clear listener
        eventListener = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching cancels the timers and fades the same way destroy() does.
        if (showTask != null) {
            handler.removeCallbacks(showTask);
            showTask = null;
        }
        if (dismissTask != null) {
            handler.removeCallbacks(dismissTask);
            dismissTask = null;
        }
        animate().cancel();
        animate().setListener(null);
        handler.removeCallbacksAndMessages(null);
        // A view detached while shown reports a LIFECYCLE close.
        if (shown && !destroyed && eventListener != null) {
            eventListener.onClosed(CloseReason.LIFECYCLE);
        }
        removeEndListener();
        // Release Lottie view
        if (lottieView != null && !destroyed) {
            lottieView.release();
            lottieView = null;
        }
        // Marks the view destroyed, so re-attaching it will not show it again.
        destroyed = true;
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top,
                         final int right, final int bottom) {
        int width = right - left;
        int height = bottom - top;

        // When the view got a 0 width or height from measuring but has a real size at layout, the
        // children are measured to that exact size before being laid out.
        boolean needReMeasure = (getMeasuredWidth() == 0 || getMeasuredHeight() == 0)
                && width > 0 && height > 0;

        if (needReMeasure) {
            measureChildren(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Ensure proper measure specification
        // When GONE, force size to 0 to prevent consuming layout space in LinearLayout
        if (getVisibility() == GONE) {
            // A GONE overlay takes no space, which matters in a LinearLayout.
            setMeasuredDimension(0, 0);
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;
        ViewGroup.LayoutParams lp = getLayoutParams();

        // A positive layout size wins. Otherwise only an EXACTLY spec is used, and WRAP_CONTENT
        // gives 0. Example: MATCH_PARENT under EXACTLY 1080 gives 1080, and WRAP_CONTENT under
        // AT_MOST 1080 gives 0.
        if (lp != null && lp.width > 0) {
            width = lp.width;
        } else {
            width = widthMode == MeasureSpec.EXACTLY ? widthSize : 0;
        }

        if (lp != null && lp.height > 0) {
            height = lp.height;
        } else {
            height = heightMode == MeasureSpec.EXACTLY ? heightSize : 0;
        }

        setMeasuredDimension(width, height);

        // Children are measured to the overlay's exact size only when both sides are positive.
        if (width > 0 && height > 0) {
            measureChildren(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
