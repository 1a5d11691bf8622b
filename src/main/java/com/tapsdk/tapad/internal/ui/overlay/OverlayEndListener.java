package com.tapsdk.tapad.internal.ui.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.tapsdk.tapad.OverlayConfig;

/**
 * Animation end listener for non-looping overlays.
 * Extends AnimatorListenerAdapter to listen only to onAnimationEnd event.
 *
 * When the animation completes, hides the overlay with ANIMATION_END reason.
 */
public final class OverlayEndListener extends AnimatorListenerAdapter {

    public final LottieOverlayView overlayView;

    /**
     * Constructor
     * @param overlayView Associated overlay view
     */
    public OverlayEndListener(final LottieOverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Skips when the overlay is already closing or destroyed, so a close already under way is
        // not reported twice.
        if (overlayView.destroyed || overlayView.hiding) {
            return;
        }
        OverlayConfig cfg = overlayView.config;
        if (cfg != null && !cfg.loop) {
            // Posting defers the hide to after the animator's own callback; destroy() clears this
            // handler, so a pending hide does not outlive the view.
            overlayView.handler.post(this::notifyAnimationEnd);
        }
    }

    /**
     * Hide overlay view because animation has ended (internal)
     */
    private void notifyAnimationEnd() {
        overlayView.hide(LottieOverlayView.CloseReason.ANIMATION_END);
    }
}
