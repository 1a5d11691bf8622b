package com.tapsdk.tapad.internal.ui.views.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The bubble shown over a paused video with the ad's button text; ControlPausedButtonFrameLayout shows, fills and
 * hides it.
 */
public class PauseBubbleView extends TextView {
    /**
     * There is only the layout constructor, so this view comes from a layout file.
     */
    public PauseBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
