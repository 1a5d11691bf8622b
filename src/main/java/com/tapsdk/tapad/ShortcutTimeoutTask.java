package com.tapsdk.tapad;

/**
 * The focus fallback of a pin: once the activity has the window focus back (the launcher's
 * confirmation is gone), the pinned list decides success or "not completed".
 */
public final class ShortcutTimeoutTask implements Runnable {
    public final ShortcutPinner pinner;

    public ShortcutTimeoutTask(ShortcutPinner pinner) {
        this.pinner = pinner;
    }

    @Override
    public void run() {
        // Once the pin has finished or been cancelled, this returns without sending a second
        // result.
        if (pinner.finished || pinner.cancelled) {
            return;
        }
        if (!ShortcutPinner.isWindowFocused(pinner)) {
            // Polls every 1500 ms while the launcher's confirmation still holds focus, and keeps
            // polling until focus returns or the pin ends.
            pinner.mainHandler.postDelayed(this, 1500);
            return;
        }
        // Cleared first, because this run is the last one for this pin.
        pinner.timeoutTask = null;
        RequestParams params = pinner.params;
        if (ShortcutPinChecker.isShortcutPinned(pinner.appContext, params.shortcutId)) {
            pinner.finish(new ShortcutPinResult(params.shortcutId, ResultCode.SUCCESS,
                    CallbackSource.PINNED_SHORTCUTS_QUERY, true,
                    "Shortcut was found in pinned shortcuts after focus fallback."), null, null);
            if (params.successMonitorUrls != null && !params.successMonitorUrls.isEmpty()) {
                // The success monitor URLs are reported only on this path, and only when there are
                // some.
                MonitorReporter.trackEvents(params.successMonitorUrls, null);
            }
            pinner.cancel();
        } else {
            pinner.finish(null, "unconfirmed_after_focus", "Shortcut pinning was not completed.");
            pinner.fail("快捷方式添加未完成");
        }
    }
}
