package com.tapsdk.tapad;

import android.widget.RelativeLayout;

/** Layout helpers of the ad screens. */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    /** Fills the parent both ways. */
    public static RelativeLayout.LayoutParams fullScreenParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    }
}
