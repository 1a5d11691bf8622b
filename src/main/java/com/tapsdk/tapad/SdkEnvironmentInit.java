package com.tapsdk.tapad;

import android.content.Context;

/** Loads, off the main thread, the device's ids that every ad request carries (adn_did and the device id). */
public final class SdkEnvironmentInit {

    private SdkEnvironmentInit() {
    }

    public static void init(Context context) {
        AdnDeviceManager.getInstance(context).getAdnDid();
        DeviceIdProvider.getInstance(context).getDeviceId();
    }
}
