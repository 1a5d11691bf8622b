package com.tapsdk.tapad;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class MonitorUrlFilter {
    /**
     * The ad server's macro for where the click came from (click source or area id).
     */
    public static final String CLICK_SOURCE_MACRO = "__CLICK_SOURCE__";

    /**
     * A new list of the non-empty URLs with the click source macro replaced by the given value.
     */
    public static ArrayList<String> filter(int clickSource, List<String> urls) {
        // Always a new list, empty for null input.
        ArrayList<String> result = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) {
                    // Every occurrence is replaced, so click source 3 turns "a?s=__CLICK_SOURCE__"
                    // into "a?s=3". Null and empty URLs are dropped.
                    result.add(url.replace(CLICK_SOURCE_MACRO, String.valueOf(clickSource)));
                }
            }
        }
        return result;
    }
}
