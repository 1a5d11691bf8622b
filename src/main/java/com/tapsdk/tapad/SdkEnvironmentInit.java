package com.tapsdk.tapad;

import android.content.Context;

/** Loads, off the main thread, the device's ids that every ad request carries (adn_did, the device id and the OAID). */
public final class SdkEnvironmentInit {

    /** Where the OAID comes from, in the order an ad request asks them. */
    public static final OaidSources OAID_SOURCES = new OaidSources.Builder()
            .addSource(new ManufacturerOaidProvider()).addSource(new OaidTapDbSource()).build();

    private SdkEnvironmentInit() {
    }

    /**
     * Return values are dropped; the calls are made for their loading. The ids load in this order,
     * then the OAID sources in list order.
     */
    public static void init(Context context) {
        AdnDeviceManager.getInstance(context).getAdnDid();
        DeviceIdProvider.getInstance(context).getDeviceId();
        for (AdComponent source : OAID_SOURCES.sources) {
            source.init(context);
        }
    }
}
