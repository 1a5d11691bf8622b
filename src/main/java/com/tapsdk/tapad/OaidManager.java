package com.tapsdk.tapad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.MsaImpl;

/**
 * Picks the OAID supplier of this device (Samsung's service on Samsung devices, else MSA) and keeps the encrypted
 * store of the OAID and GAID. Its reporter sends OaidCache's error reports.
 */
public final class OaidManager implements OaidEventReporter {
    public static volatile String gaid;

    public final OaidCache cache;
    public final OaidHolder holder = new OaidHolder();

    public OaidManager(Context context) {
        cache = new OaidCache(context, this);
        // Only the manufacturer string decides, and the match ignores case, so "SAMSUNG" also
        // picks Samsung's service.
        IOAID service = "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                ? new SamsungOaidImpl(context) : new MsaImpl(context);
        try {
            // A throw here leaves holder.service null and reports the supplier as unsupported.
            service.supported();
            holder.service = service;
        } catch (RuntimeException e) {
            cache.reportUnsupported(service.getName() + " " + e.getMessage());
        }
    }

    /** The holder, with the OAID stored by the last run read back from the cache if none is known yet. */
    public static OaidHolder loadHolder(Context context) {
        OaidManager manager = OaidManagerProvider.get(context);
        // Without a manager there is no holder, and null is returned.
        if (manager == null) {
            return null;
        }
        OaidHolder holder = manager.holder;
        // Only an empty in-memory OAID is replaced, so a value already set in this run wins over
        // the stored one.
        if (TextUtils.isEmpty(OaidHolder.oaid)) {
            // With no supplier, the Tap-tag value is read.
            boolean msa = holder.service != null && "MSA".equals(holder.service.getName());
            OaidHolder.oaid = msa ? manager.cache.getMsaOaid() : manager.cache.getTapOaid();
        }
        return holder;
    }
}
