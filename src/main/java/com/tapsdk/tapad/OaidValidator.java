package com.tapsdk.tapad;

import android.text.TextUtils;

/**
 * An advertising id as it is kept: trimmed, or "" when it is missing or one of the all-zero and all-F ids a
 * device gives when the user has turned the id off.
 */
public final class OaidValidator {

    private OaidValidator() {
    }

    public static String normalize(String id) {
        String value = id == null ? "" : id.trim();
        // Dashes are dropped before matching, so "00000000-0000-0000-0000-000000000000" matches
        // "0+" and becomes "".
        if (TextUtils.isEmpty(value) || value.replace("-", "").matches("0+|[fF]+")) {
            return "";
        }
        return value;
    }
}
