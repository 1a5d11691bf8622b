package com.tapsdk.tapad;

/**
 * The ad server's address, a setting of the app: the system property "tapad.api.base.url" (ending in "/"), which a
 * run points at its server before the SDK is initialised. There is no default.
 */
public final class SdkConstants {

    /**
     * Read once, when the class loads; setting the property afterwards has no effect.
     */
    public static final String API_BASE_URL = System.getProperty("tapad.api.base.url", "");
    /** The playable page's exit API answers this path of the server as its exit URL. */
    public static final String EXIT_PATH = "exit";

    private SdkConstants() {
    }
}
