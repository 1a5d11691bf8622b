package com.tapsdk.tapad;

import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

/**
 * Re-checks whether the shortcut got pinned once the dialog's view has window focus.
 */
public final class ShortcutFocusCheck implements Runnable {
    public final RewardPopupDialog host;

    public ShortcutFocusCheck(RewardPopupDialog host) {
        this.host = host;
    }

    @Override
    public final void run() {
        // Only while the pin result is still pending and the dialog is added.
        if (host.pinInProgress.get() && host.isAdded()) {
            View rootView = host.rootView;
            if (rootView != null) {
                // Without focus, check again later.
                if (!rootView.hasWindowFocus()) {
                    // Removes any pending check first so only one retry is queued at a time.
                    if (host.rootView != null && host.hideRunnable != null) {
                        host.rootView.removeCallbacks(host.hideRunnable);
                    }
                    host.hideRunnable = null;
                    if (host.rootView != null) {
                        // Polls every 1.5 s until the dialog's window gains focus.
                        host.rootView.postDelayed(host.hideRunnable = new ShortcutFocusCheck(host), 1500L);
                    }
                    return;
                }
                host.hideRunnable = null;

                // The dialog is alive and got the focus.
                // Check if shortcut is presented then.
                Context context = host.getContext();
                Context appContext = context == null ? null : context.getApplicationContext();
                // Uses the application context when one exists, otherwise the dialog's own
                // context.
                if (ShortcutPinChecker.isShortcutPinned(appContext == null ? context : appContext, host.content.shortcutAction.shortcutId)) {
                    ShortcutPinResult shortcutPinResult = new ShortcutPinResult(host.content.shortcutAction.shortcutId, ResultCode.SUCCESS, CallbackSource.PINNED_SHORTCUTS_QUERY, true, "Shortcut was found in pinned shortcuts after focus fallback.");
                    host.reportResult(shortcutPinResult, null, null);
                    RewardPopupDialog.onShortcutConfirmed(host);
                } else {
                    // Report failure.
                    host.reportResult(null, "unconfirmed_after_focus", "Shortcut pinning was not completed.");
                    host.showMessage("快捷方式添加未完成");
                }
            }
        }
    }
}
