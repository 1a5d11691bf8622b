/*
 * Receives the result of an IGetter identifier lookup. A non-empty normalized result is saved as
 * the GAID through the shared OaidManager's cache and also assigned to OaidManager.gaid, while an
 * error's message goes to the cache's reportError.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.IGetter;

public final class OaidResultListener implements IGetter {
    public final OaidRequester owner;
    public final Context context;

    public OaidResultListener(OaidRequester owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onOAIDGetComplete(String oaid) {
        String normalized = OaidValidator.normalize(oaid);
        // Results that normalize to empty are dropped, leaving the stored value unchanged.
        if (!TextUtils.isEmpty(normalized)) {
            OaidManager manager = OaidManagerProvider.get(context);
            if (manager != null) {
                String storedValue = OaidManager.gaid = OaidValidator.normalize(normalized);
                manager.cache.saveValue(OaidCache.GAID_TAG, storedValue);
            }
        }
        this.owner.getClass();
    }

    @Override
    public final void onOAIDGetError(Exception e) {
        OaidManager manager = OaidManagerProvider.get(context);
        if (manager != null) {
            manager.cache.reportError(e.getMessage());
        }
        this.owner.getClass();
    }
}
