package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.InteractionInfo;

/** What an ad's interaction flags allow: a click on the whole ad body, and shaking (any motion axis enabled). */
public final class InteractionChecker {
    private InteractionChecker() {
    }

    public static boolean isComponentClickable(InteractionInfo info) {
        // A null info counts as not clickable.
        return info != null && info.getBoolean("component_click_enable");
    }

    public static boolean isShakeEnabled(InteractionInfo info) {
        // Any one of the six speed or degree flags enables shaking; a null info enables none.
        return info != null && (info.getBoolean("x_speed_enable") || info.getBoolean("y_speed_enable")
                || info.getBoolean("z_speed_enable") || info.getBoolean("x_degree_enable")
                || info.getBoolean("y_degree_enable") || info.getBoolean("z_degree_enable"));
    }
}
