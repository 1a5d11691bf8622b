package com.tapsdk.tapad;

/**
 * Receives the result of a shortcut pin request, on the main thread.
 */
public interface ShortcutPinCallback {
    /**
     * Runs on the main thread, so an implementation may touch views directly.
     */
    void onPinResult(ShortcutPinResult result);
}
