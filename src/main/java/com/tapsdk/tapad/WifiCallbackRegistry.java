package com.tapsdk.tapad;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Callbacks that wait for Wi-Fi: AppLifecycleTracker calls each once Wi-Fi is connected, and drops it. */
public final class WifiCallbackRegistry {

    private static final WifiCallbackRegistry INSTANCE = new WifiCallbackRegistry();

    /**
     * Weak references: a callback held nowhere else can be collected and is then never called.
     * Copy-on-write allows removal during iteration.
     */
    public final List<WeakReference<Callback>> callbacks = new CopyOnWriteArrayList<>();

    public static WifiCallbackRegistry getInstance() {
        return INSTANCE;
    }

    public interface Callback {
        void onWifiConnected();
    }
}
