package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's HTTP clients by name ("TapAdSDK", "AdMaterial", "AdRecord"), registered by TapAdImpl.init. */
public final class ServiceLocator {

    public static final class InstanceHolder {
        public static final ServiceLocator INSTANCE = new ServiceLocator();
    }

    /**
     * Concurrent, so registration and lookup need no locking.
     */
    public final Map<String, ApiClient> services = new ConcurrentHashMap<>();
}
