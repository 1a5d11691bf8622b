package com.tapsdk.tapad;

/**
 * Ends a pin request that got no result broadcast in time: a shortcut found pinned counts as
 * success, anything else is a timeout.
 */
public final class TimeoutRunnable implements Runnable {
    public final String token;
    public final ShortcutRegistry.PendingShortcutRequest request;
    public final String shortcutId;

    public TimeoutRunnable(String token, ShortcutRegistry.PendingShortcutRequest request, String shortcutId) {
        this.token = token;
        this.request = request;
        this.shortcutId = shortcutId;
    }

    @Override
    public void run() {
        // The broadcast or a cancel that took the entry first has already ended the request.
        if (ShortcutRegistry.pendingRequests.remove(token) == null) {
            return;
        }
        ShortcutPinCallback callback = request.callback;
        // The task is running now, so the request no longer holds it.
        request.timeoutTask = null;
        // No broadcast is awaited any more, so the receiver goes; a failed unregister is ignored
        // and the request still ends.
        if (request.receiverRegistered && request.receiver != null) {
            try {
                request.context.unregisterReceiver(request.receiver);
            } catch (Throwable ignored) {
            }
            request.receiverRegistered = false;
            request.receiver = null;
        }
        // The callback is taken out before it runs, so it is called at most once for this request.
        request.callback = null;
        if (callback == null) {
            return;
        }
        // A pin can succeed without its broadcast arriving in time, so the pinned shortcuts are
        // checked before calling it a timeout.
        boolean pinned = ShortcutPinChecker.isShortcutPinned(request.context, shortcutId);
        callback.onPinResult(pinned
                ? new ShortcutPinResult(shortcutId, ResultCode.SUCCESS, CallbackSource.PINNED_SHORTCUTS_QUERY, true,
                "Shortcut was found in pinned shortcuts after the timeout.")
                : new ShortcutPinResult(shortcutId, ResultCode.TIMEOUT, CallbackSource.TIMEOUT, false,
                "No pin result before the timeout."));
    }
}
