package com.tapsdk.tapad.internal.ui.overlay;

/**
 * Overlay callbacks registration hook.
 *
 * Activities implementing LottieOverlayHost.HostCallback receive callbacks
 * without explicit registration.
 */
public final class OverlayCallbacks {

    /**
     * Register callback (no-op)
     */
    public static void register(final LottieOverlayHost.HostCallback callback) {
        // No-op - callbacks are received via interface implementation
    }
}
