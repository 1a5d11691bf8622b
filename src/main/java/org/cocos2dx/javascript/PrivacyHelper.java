package org.cocos2dx.javascript;

import android.content.Context;

/**
 * The player's consent to the privacy terms, kept across starts. SDKs that collect data start only after it.
 */
public final class PrivacyHelper {

    private static final String PREFS = "privacy";
    private static final String KEY_AGREED = "agreed";

    private PrivacyHelper() {
    }

    /**
     * False until setAgreed has run; nothing here ever sets the flag back to false.
     */
    public static boolean hasAgreed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }

    public static void setAgreed(Context context) {
        // apply() saves in the background, but reads in this process see true at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply();
    }
}
