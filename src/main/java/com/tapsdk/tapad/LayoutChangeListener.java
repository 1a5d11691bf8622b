/*
 * On every layout pass of the container, stores its new size in the LayoutTracker, keeping up to
 * date the size that LayoutTracker.track first read.
 */
package com.tapsdk.tapad;

import android.view.View;

/** Records each new size of the tracked container. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final LayoutTracker tracker;

    public LayoutChangeListener(LayoutTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        // Taken from the new bounds only: left 0 and right 720 give width 720.
        tracker.width = right - left;
        tracker.height = bottom - top;
    }
}
