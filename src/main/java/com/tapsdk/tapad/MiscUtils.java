package com.tapsdk.tapad;

public final class MiscUtils {
    /**
     * Linear interpolation from a (t = 0) to b (t = 1).
     */
    public static float lerp(float a, float b, float t) {
        // Example: lerp(10, 20, 0.25) is 12.5; a t outside 0..1 extrapolates.
        return a + t * (b - a);
    }
}
