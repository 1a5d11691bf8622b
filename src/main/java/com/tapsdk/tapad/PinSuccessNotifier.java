package com.tapsdk.tapad;

/**
 * Tells the caller that the shortcut is pinned, unless its activity is going away.
 */
public final class PinSuccessNotifier implements Runnable {
    public final ShortcutPinner pinner;

    public PinSuccessNotifier(ShortcutPinner pinner) {
        this.pinner = pinner;
    }

    @Override
    public void run() {
        // With no callback, or an activity that is finishing, the success is dropped without
        // notice.
        if (pinner.callback != null && !pinner.activity.isFinishing()) {
            pinner.callback.onSuccess();
        }
    }
}
