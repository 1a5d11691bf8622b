package com.tapsdk.tapad;

/**
 * The ad server's address, a setting of the app: the system property "tapad.api.base.url" (ending in "/"), which a
 * run points at its server before the SDK is initialised. There is no default.
 */
public final class SdkConstants {

    public static final String API_BASE_URL = System.getProperty("tapad.api.base.url", "");

    private SdkConstants() {
    }
}
