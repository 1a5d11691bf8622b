package com.tapsdk.tapad;

/**
 * Hands a pin result to its callback on the thread that runs it.
 */
public final class ResultDispatchRunnable implements Runnable {
    public final ShortcutPinCallback callback;
    public final ShortcutPinResult result;

    public ResultDispatchRunnable(ShortcutPinCallback callback, ShortcutPinResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // Runs on whichever thread executes this runnable; a null callback throws here.
        callback.onPinResult(result);
    }
}
