/*
 * Obtains an OAID by reflectively calling a TapDB helper, normalizes it with OaidValidator, and
 * caches the result for getKey.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public final class OaidTapDbSource implements AdComponent {
    /**
     * Volatile, so a value written by init is visible to getKey on other threads; it stays empty
     * until a lookup succeeds.
     */
    public volatile String oaid = "";
    @Override
    public String getKey() {
        return oaid;
    }

    @Override
    public void init(Context context) {
        // Once a value is cached, later init calls do nothing.
        if (!TextUtils.isEmpty(oaid)) return;
        String result = "";
        try {
            Class<?> oaidHelper = Class.forName("com.tds.tapdb.internal.OaidHelper");
            Method getOAID = oaidHelper.getDeclaredMethod("getOAID", Context.class);
            getOAID.setAccessible(true);
            Object invoke = getOAID.invoke(null, context);
            String oaidStr = invoke == null ? "" : String.valueOf(invoke);
            String verify = OaidValidator.normalize(oaidStr);
            // In effect, the normalized value is kept whenever it is non-empty; any reflection
            // failure leaves the cache unchanged.
            if (TextUtils.isEmpty(oaidStr) || !TextUtils.isEmpty(verify)) {
                result = verify;
            }
        } catch (Exception ignored) {
            //reflect tapdb failed.
        }
        if (!TextUtils.isEmpty(result)) oaid = result;
    }

    @Override
    public String getName() {
        return "TapDB";
    }
}
