/*
 * Stores the GAID, MSA OAID and Tap OAID values in a private SharedPreferences file, encrypted
 * through OaidCrypto with a key derived from the app's package name. Readers look under the short
 * tags first and, on the first read, migrate a plaintext value from the matching legacy key. The
 * same file remembers the last error and unsupported messages, so that a repeated identical
 * message goes to EventTracker only once.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

public final class OaidCache {
    private static final String TAP_OAID_SP_NAME = "TapAD_OAID_Manufacturer_SP_NAME";
    /**
     * Keys holding encrypted values; KEY_GAID, MSA_OAID and TAP_OAID are the legacy plaintext keys
     * they replace.
     */
    static final String GAID_TAG = "td_c7a3";
    static final String MSA_OAID_TAG = "td_c7a2";
    static final String TAP_OAID_TAG = "td_c7a1";
    private static final String KEY_GAID = "GAID";
    private static final String MSA_OAID =
            "MSA_OAID";
    private static final String TAP_OAID = "TapAD_OAID";

    private static final String TAP_OAID_ERROR =
            "TapAD_OAID_ERROR";

    private static final String TAP_OAID_ERROR_IS_PUSH =
            "TapAD_OAID_ERROR_IS_PUSH";

    private static final String OAID_UNSUPPORTED_MSG = "TapAD_OAID_UNSUPPORTED_MSG";

    private static final String OAID_UNSUPPORTED_MSG_IS_PUSH = "TapAD_OAID_UNSUPPORTED_IS_PUSH";

    public final SharedPreferences prefs;

    public final String key;
    /**
     * Messages are sent only when this is non-null, and it is checked only for null; the
     * one-argument constructor leaves it null.
     */
    public OaidEventReporter reporter;

    public OaidCache(Context context) {
        this.prefs = context.getSharedPreferences(TAP_OAID_SP_NAME, Context.MODE_PRIVATE);
        this.key = OaidCrypto.deriveKey(context.getPackageName());
    }
    public OaidCache(Context context, OaidEventReporter reporter) {
        this.prefs =context.getSharedPreferences(TAP_OAID_SP_NAME,Context.MODE_PRIVATE);
        this.reporter = reporter;
        this.key = OaidCrypto.deriveKey(context.getPackageName());
    }

    public final void saveValue(String tag, String value) {
        // Null or empty values are stored unencrypted as given; if encryption returns null,
        // nothing is written and the previous value stays.
        if (TextUtils.isEmpty(value)) {
            prefs.edit().putString(tag, value).apply();

            return;
        }

        String saveValue = OaidCrypto.encrypt(value, key);
        if (saveValue != null) {
            prefs.edit().putString(tag, saveValue).apply();

        }
    }

    /**
     * Returns "" when neither key has a value or decryption fails. An empty string stored under
     * newTag still counts as present, so the legacy key is then never read.
     */
    public final String getStoredValue(String newTag, String oldTag) {
        if (prefs.contains(newTag)) {
            String encrypted = prefs.getString(newTag, "");
            if (TextUtils.isEmpty(encrypted)) {
                return "";
            }

            String decrypted = OaidCrypto.decrypt(encrypted, key);
            return decrypted != null ? decrypted : "";
        }

        // 旧键中为明文，加密后迁移到新键
        String legacyValue = prefs.getString(oldTag, "");
        if (TextUtils.isEmpty(legacyValue)) {
            return "";
        }

        String encryptedValue = OaidCrypto.encrypt(legacyValue, key);
        if (encryptedValue != null) {
            // commit writes at once; if encryption fails, the legacy key stays and is migrated
            // again on the next read.
            prefs.edit().putString(newTag, encryptedValue).remove(oldTag).commit();
        }

        return legacyValue;
    }

    public final String getGaid() {
        return getStoredValue(GAID_TAG, KEY_GAID);
    }

    public final String getMsaOaid() {
        return getStoredValue(MSA_OAID_TAG, MSA_OAID);
    }

    public final String getTapOaid() {
        return getStoredValue(TAP_OAID_TAG, TAP_OAID);
    }

    public final void reportUnsupported(String msg) {
        msg = "oaid unsupported: " + msg;
        // Skips only when this exact message was already marked as pushed. Without a reporter, the
        // message is stored as unpushed, so a later call on an instance that has one sends it.
        if (!(prefs.getBoolean(OAID_UNSUPPORTED_MSG_IS_PUSH, false) && TextUtils.equals(prefs.getString(OAID_UNSUPPORTED_MSG, ""), msg))) {
            prefs.edit().putBoolean(OAID_UNSUPPORTED_MSG_IS_PUSH, false).apply();
            prefs.edit().putString(OAID_UNSUPPORTED_MSG, msg).apply();
            if (reporter != null) {
                HashMap unsupportedMsg = new HashMap();
                unsupportedMsg.put("oaid_unsupported: ", msg);

                HashMap params = new HashMap(unsupportedMsg);
                EventTracker.getInstance().track("335a2fc6", params);

                prefs.edit().putBoolean(OAID_UNSUPPORTED_MSG_IS_PUSH, true).apply();
                prefs.edit().putString(OAID_UNSUPPORTED_MSG, msg).apply();
            }
        }
    }

    public final void reportError(String msg) {
        msg = "oaid error: " + msg;
        if (!(prefs.getBoolean(TAP_OAID_ERROR_IS_PUSH, false) && TextUtils.equals(prefs.getString(TAP_OAID_ERROR, ""), msg))) {

            prefs.edit().putBoolean(TAP_OAID_ERROR_IS_PUSH, false).apply();
            // Unlike the unsupported path, the stored message is cleared before sending, so
            // without a reporter nothing is remembered.
            prefs.edit().putString(TAP_OAID_ERROR, "").apply();
            HashMap errorMsg = new HashMap();
            errorMsg.put("oaid_error", msg);

            if (reporter != null) {
                HashMap params = new HashMap(errorMsg);
                EventTracker.getInstance().track("335a2fc6", params);

                prefs.edit().putBoolean(TAP_OAID_ERROR_IS_PUSH, true).apply();
                prefs.edit().putString(TAP_OAID_ERROR, msg).apply();
            }
        }
    }
}
