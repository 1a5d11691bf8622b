/*
 * Keeps pending pin requests in a concurrent map keyed by token, with one main-looper handler
 * shared by all of them. Each request holds its context, shortcut id, callback, timeout task and
 * result receiver.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.shortcut.ShortcutPinResultReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pin requests waiting for their result, by token. Whoever removes an entry delivers its result.
 */
public final class ShortcutRegistry {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Map<String, PendingShortcutRequest> pendingRequests = new ConcurrentHashMap<>();

    public static final class PendingShortcutRequest {
        public final Context context;
        public final String shortcutId;
        public ShortcutPinCallback callback;
        public Runnable timeoutTask;
        /**
         * receiverRegistered is set only after registerReceiver has returned, so it marks that a
         * receiver exists to unregister.
         */
        public boolean receiverRegistered;
        public ShortcutPinResultReceiver receiver;

        public PendingShortcutRequest(Context context, String shortcutId, ShortcutPinCallback callback) {
            this.context = context;
            this.shortcutId = shortcutId;
            this.callback = callback;
        }

        /**
         * Listens for the result broadcast of this token: the result intent carries
         * {@code tapad-shortcut-pin://result/<token>}, so the filter names the scheme too.
         */
        public static void register(PendingShortcutRequest request, String token) {
            // The filter matches on action and scheme alone, so this receiver gets every result
            // broadcast with that scheme, whatever token its URI carries.
            IntentFilter filter = new IntentFilter("com.tapsdk.tapad.internal.shortcut.action.STANDARD_RESULT");
            filter.addDataScheme("tapad-shortcut-pin");
            ShortcutPinResultReceiver receiver = new ShortcutPinResultReceiver();
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps do not reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                request.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                request.context.registerReceiver(receiver, filter);
            }
            request.receiver = receiver;
            request.receiverRegistered = true;
        }
    }
}
