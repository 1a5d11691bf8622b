/*
 * Reads the system display metrics for screen size and dp conversion, and wraps the wall clock.
 */
package com.tapsdk.tapad;

import android.content.res.Resources;

/**
 * Display sizes (pixels), dp conversion and the clock used for ad expiry.
 */
public final class DisplayUtils {
    /**
     * Both sizes are read once at class load and keep the values from that moment.
     */
    public static final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    public static int dpToPx(float dp) {
        // Rounds by adding 0.5 before truncating: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * getScale() + 0.5f);
    }

    public static float getScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
