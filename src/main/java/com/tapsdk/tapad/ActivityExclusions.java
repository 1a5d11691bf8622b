package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Finds the Activity behind a context and tells whether it can still host UI.
 */
public final class ActivityExclusions {
    /**
     * Unwraps ContextWrappers down to an Activity; null when there is none.
     */
    public static Activity getActivity(Context context) {
        // Stops at the first context that is not a ContextWrapper, so a base context or null gives
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * True for a missing, finishing or destroyed Activity: no dialog or ad is shown on it.
     */
    public static boolean isExcluded(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * True unless the context is null or its Activity is finishing or destroyed.
     */
    public static boolean isAlive(Context context) {
        if (context == null) {
            return false;
        }
        Activity activity = getActivity(context);
        // A context with no Activity behind it, such as the application context, counts as alive.
        return activity == null || !isExcluded(activity);
    }

    /**
     * The Activity behind the context when there is one, else the context itself.
     */
    public static Context resolveStartContext(Context context) {
        // A null context gives null back.
        Activity activity = getActivity(context);
        return activity != null ? activity : context;
    }
}
