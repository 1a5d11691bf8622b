/*
 * Gives views rounded outlines and layout listeners. applyRoundedCorners converts the radius from
 * dp to pixels and applies it once. For view groups it re-applies the outline whenever a layout
 * changes the view's size.
 */
package com.tapsdk.tapad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ViewLayoutHelper {
    public static void applyRoundedCorners(View view, float radiusDp) {
        float resolvedRadiusPx = DisplayUtils.dpToPx(radiusDp);
        final RoundRectOutline helper = new RoundRectOutline(resolvedRadiusPx, true);
        helper.applyRoundedOutline(view);

        if (view instanceof ViewGroup) {
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // A layout that only moves the view keeps its width and height, so the refresh is
                // skipped. For example, bounds going from 0,0,100,50 to 10,10,110,60 trigger no
                // refresh.
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                    return;
                }

                helper.refreshOutline(v);
            });
        }
    }

    public static void attachLayoutListener(FrameLayout container) {
        LayoutTracker tracker = new LayoutTracker();
        // The tracker starts watching the container before the listener that uses it is
        // registered.
        tracker.track(container);
        LayoutChangeListener listener = new LayoutChangeListener(tracker);
        container.addOnLayoutChangeListener(listener);
    }
}
