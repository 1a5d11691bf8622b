/*
 * Gives a view a rounded-rectangle outline with a fixed radius and optional clipping, can restore
 * the background outline, and refreshes by invalidating the outline.
 */
package com.tapsdk.tapad;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundRectOutline implements OutlineStrategy {
    public final float radius;
    public final boolean clipToOutline;

    public RoundRectOutline(float radius, boolean clipToOutline) {
        this.radius = radius;
        this.clipToOutline = clipToOutline;
    }

    @Override
    public void refreshOutline(View view) {
        // Makes the view ask its provider again, which matters after a size change.
        view.invalidateOutline();
    }

    public void applyRoundedOutline(View view) {
        view.setOutlineProvider(new RoundRectOutlineProvider(radius));
        view.setClipToOutline(clipToOutline);
    }

    public void removeOutline(View view) {
        // Restores the default background-based outline and turns clipping off.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(false);
    }

    public static final class RoundRectOutlineProvider extends ViewOutlineProvider {
        public final float radius;

        public RoundRectOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Uses the view's current size on each call, so the rounded rectangle follows resizes.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
