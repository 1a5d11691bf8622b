package com.tapsdk.tapad;

import android.content.Context;

/** The SDK's entry for the media: one {@link TapAdImpl} for the process. */
public final class TapAdSdk {

    /**
     * Created when TapAdSdk is first loaded. Every init call goes to this one instance.
     */
    private static final ITapAd TAP_AD = new TapAdImpl();

    private TapAdSdk() {
    }

    /** A refused config (see TapAdImpl.checkConfig) returns without an exception. */
    public static void init(Context context, TapAdConfig config) {
        TAP_AD.init(context, config);
    }
}
