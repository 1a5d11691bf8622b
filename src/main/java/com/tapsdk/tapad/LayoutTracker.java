package com.tapsdk.tapad;

import android.widget.FrameLayout;

/** The size of a container, kept up to date by its LayoutChangeListener. */
public final class LayoutTracker {
    public FrameLayout container;
    public int width;
    public int height;

    public void track(FrameLayout container) {
        this.container = container;
        // Read at once; before the container's first layout both sizes are 0.
        this.width = container.getWidth();
        this.height = container.getHeight();
    }
}
