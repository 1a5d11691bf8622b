package com.tapsdk.tapad;

/**
 * The observability endpoint used when no other is configured, a setting of the app: the system property
 * "tapad.observability.url", which a run points at its server before the SDK is initialised. There is no default.
 */
public final class ObservabilityDefaults {

    /**
     * Read once, when the class loads. Setting the property after that has no effect.
     */
    public static final String DEFAULT_SERVER_URL = System.getProperty("tapad.observability.url", "");

    private ObservabilityDefaults() {
    }
}
