package com.tapsdk.tapad;

import android.text.TextUtils;

import com.tapsdk.tapad.oaid.IGetter;

/**
 * Takes the supplier's OAID: a valid one becomes OaidHolder.oaid and is stored encrypted, under the MSA tag when
 * it came from MSA, else under the Tap tag; an error is reported through the cache.
 */
public final class OaidCallbackImpl implements IGetter {
    public final ManufacturerOaidProvider provider;
    public final OaidHolder holder;

    public OaidCallbackImpl(ManufacturerOaidProvider provider, OaidHolder holder) {
        this.provider = provider;
        this.holder = holder;
    }

    @Override
    public void onOAIDGetComplete(String oaid) {
        // Normalized first; an empty result goes to the error path and nothing is stored.
        String value = OaidValidator.normalize(oaid);
        if (TextUtils.isEmpty(value)) {
            // Reads holder.service's name, so the service must be set when this callback runs.
            onOAIDGetError(new OaidException("invalid OAID from " + holder.service.getName()));
            return;
        }
        OaidHolder.oaid = value;
        OaidManagerProvider.get(AppContextHolder.context).cache
                .saveValue("MSA".equals(holder.service.getName()) ? OaidCache.MSA_OAID_TAG : OaidCache.TAP_OAID_TAG, value);
    }

    @Override
    public void onOAIDGetError(Exception e) {
        // Only the message is reported; the exception type and stack are dropped.
        OaidManagerProvider.get(AppContextHolder.context).cache.reportError(e.getMessage());
    }
}
