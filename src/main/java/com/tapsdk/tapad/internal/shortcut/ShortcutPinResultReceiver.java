/*
 * Handles the pin-result broadcast for a shortcut pin request. It matches the broadcast to a
 * pending entry in ShortcutRegistry by its token and checks whether the shortcut now shows up as
 * pinned. It then hands a SUCCESS result to that entry's callback. Before dispatching, it removes
 * the entry's timeout task from the shared handler, unregisters the entry's own receiver, and
 * clears the callback reference.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.CallbackSource;
import com.tapsdk.tapad.ResultCode;
import com.tapsdk.tapad.ShortcutPinCallback;
import com.tapsdk.tapad.ShortcutPinChecker;
import com.tapsdk.tapad.ShortcutPinResult;
import com.tapsdk.tapad.ShortcutRegistry;
import com.tapsdk.tapad.ResultDispatchRunnable;

public final class ShortcutPinResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Handler handler = ShortcutRegistry.handler;
        // Only intents with the standard-result action and a token extra go on; anything else is
        // ignored without touching the registry.
        if (intent == null || !"com.tapsdk.tapad.internal.shortcut.action.STANDARD_RESULT".equals(intent.getAction())) {
            return;
        }

        String token = intent.getStringExtra("com.tapsdk.tapad.internal.shortcut.extra.TOKEN");
        if (token == null) {
            return;
        }

        ShortcutRegistry.PendingShortcutRequest request = ShortcutRegistry.pendingRequests.get(token);
        String shortcutId = intent.getStringExtra("com.tapsdk.tapad.internal.shortcut.extra.SHORTCUT_ID");
        // A shortcut id carried in the intent wins; the pending entry's id is only the fallback,
        // and with neither there is nothing to report.
        if (shortcutId == null && request != null) {
            shortcutId = request.shortcutId;
        }
        if (shortcutId == null) {
            return;
        }

        // The result code is SUCCESS either way; the pinned flag and message only say whether the
        // pinned-shortcut check already confirms it.
        boolean pinned = ShortcutPinChecker.isShortcutPinned(context.getApplicationContext(), shortcutId);
        ShortcutPinResult result = new ShortcutPinResult(
                shortcutId,
                ResultCode.SUCCESS,
                CallbackSource.STANDARD_CALLBACK,
                pinned,
                pinned
                        ? "Launcher accepted the pin request and pinned shortcuts confirms it."
                        : "Launcher accepted the pin request. Pinned shortcuts did not confirm it yet."
        );

        // Removing the entry is what claims it. A later broadcast with the same token finds
        // nothing and returns, so it cannot deliver a second result.
        ShortcutRegistry.PendingShortcutRequest matched = ShortcutRegistry.pendingRequests.remove(token);
        if (matched == null) {
            return;
        }
        ShortcutPinCallback callback = matched.callback;
        Runnable timeoutTask = matched.timeoutTask;
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            matched.timeoutTask = null;
        }

        // Unregistering can throw, for example when the receiver is already gone. The error is
        // swallowed so that the callback below still runs.
        if (matched.receiverRegistered && matched.receiver != null) {
            try {
                matched.context.unregisterReceiver(matched.receiver);
            } catch (Throwable ignored) {
            }
            matched.receiverRegistered = false;
            matched.receiver = null;
        }
        matched.callback = null;

        if (callback != null) {
            // On the main thread the callback runs at once; from any other thread it is posted to
            // the registry's shared handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onPinResult(result);
            } else {
                ShortcutRegistry.handler.post(new ResultDispatchRunnable(callback, result));
            }
        }
    }
}
