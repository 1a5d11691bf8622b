package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA SDK's entry (stubs/), which the ad SDK finds by reflection: InitSdk hands the listener a
 * supplier of the device's OAID, the one the run gives (its "oaid" line), null when it gave none.
 */
public class MdidSdkHelper {

    public static volatile String oaid;

    public static int InitSdk(Context context, boolean logging, IIdentifierListener listener) {
        listener.onSupport(() -> oaid);
        // the result comes through the listener
        return 1008614;
    }
}
