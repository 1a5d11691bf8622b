package com.tapsdk.tapad;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Layout helpers of the ad screens, and the ad screens that are open (held weakly). */
public final class ActivityTracker {

    public static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Held weakly, so an activity drops out once it is garbage collected and nothing has to remove
     * it. The set is not synchronized.
     */
    public final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<>());

    private ActivityTracker() {
    }

    /** Fills the parent both ways. */
    public static RelativeLayout.LayoutParams fullScreenParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    /** An ad screen is open. */
    public void register(Activity activity) {
        activities.add(activity);
    }
}
