/*
 * Requests that the default launcher pin a shortcut and reports the outcome through a
 * ShortcutPinCallback. Local checks can answer at once; otherwise a pending entry keyed by a
 * random token is stored in ShortcutRegistry.pendingRequests with a timeout posted on
 * ShortcutRegistry.handler, and each cleanup path removes that entry, cancels the timeout,
 * unregisters any receiver and clears the callback. The returned PinRequest carries the token so
 * the caller can run the same cleanup. isRequestPinSupported and isShortcutPinned answer the
 * version, launcher and pinned-state questions without starting a request.
 */
package com.tapsdk.tapad;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.shortcut.ShortcutPinResultReceiver;

import java.util.Objects;
import java.util.UUID;

/**
 * <p>「快捷方式固定到启动器」请求的入口。</p>
 *
 * <h3>请求流程</h3>
 * <pre>
 *  [1] 检查是否运行于 Android 8.0+
 *  [2] 检查该 shortcutId 是否已固定（不必重复申请）
 *  [3] 检查当前默认启动器是否支持 requestPinShortcut()
 *  [4] 构造本次请求专属的结果广播 Intent 与 PendingIntent
 *  [5] 登记待处理请求并启动超时定时器
 *  [6] 调用 requestPinShortcut()
 * </pre>
 *
 * <p>结果回调：当前线程为主线程时直接回调，否则通过 {@link ShortcutRegistry#handler} 投递。</p>
 */
public final class ShortcutPinChecker {

    /** 请求桌面快捷方式固定，并返回 {@link PinRequest} 以便编程方式取消。 */
    public static PinRequest requestPinShortcut(final Context context,
                                                 final ShortcutPinInfo shortcutInfo,
                                                 final ShortcutPinCallback callback,
                                                 final PinOptions options) {
        // Only context gets an explicit message; a null shortcutInfo fails on validate(), and
        // validation runs before any callback, so an exception there reaches the caller directly
        // instead of being reported.
        Objects.requireNonNull(context, "Context must not be null.");
        shortcutInfo.validate();
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;

        // The token ties the request together: it keys pendingRequests, ends the result URI,
        // travels as an extra and, through hashCode, becomes the PendingIntent request code.
        final String token = UUID.randomUUID().toString();
        // Cancellation removes the entry for the token and undoes its timeout and receiver; it
        // reports nothing to the callback, and a token whose entry is already gone, because the
        // request finished or was never stored, makes it a no-op.
        final PinRequest pinRequest = new PinRequest(token, new PinRequest.PinRequestCallback() {
            @Override
            public void remove(String t) {
                final ShortcutRegistry.PendingShortcutRequest removed = ShortcutRegistry.pendingRequests.remove(t);
                if (removed != null) {
                    Runnable timeoutTask = removed.timeoutTask;
                    if (timeoutTask != null) {
                        ShortcutRegistry.handler.removeCallbacks(timeoutTask);
                        removed.timeoutTask = null;
                    }
                    if (removed.receiverRegistered) {
                        ShortcutPinResultReceiver receiver = removed.receiver;
                        if (receiver != null) {
                            try {
                                // Errors from unregistering are swallowed so the flags and
                                // references below are still reset.
                                removed.context.unregisterReceiver(receiver);
                            } catch (Throwable ignored) {
                            }
                            removed.receiverRegistered = false;
                            removed.receiver = null;
                        }
                    }
                    removed.callback = null;
                }
            }
        });

        // ── 1. Android 版本门槛 ───────────────────────────────────────────
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Each early exit reports its result and returns a PinRequest whose token was never
            // stored, so cancelling it does nothing.
            ShortcutPinResult result = new ShortcutPinResult(
                    shortcutInfo.shortcutId,
                    ResultCode.REQUEST_NOT_SUPPORTED,
                    CallbackSource.LOCAL_VALIDATION,
                    false,
                    "Shortcut pinning requires Android 8.0 (API 26) or later.");
            // Results go straight to the callback on the main thread and are otherwise posted to
            // ShortcutRegistry.handler, the same rule used at every report point.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onPinResult(result);
            } else {
                ShortcutRegistry.handler.post(new ResultDispatchRunnable(callback, result));
            }
            return pinRequest;
        }

        // ── 2. 已固定 → 直接回调成功 ──────────────────────────────────────
        if (ShortcutHelper.hasPinnedShortcut(appContext, shortcutInfo.shortcutId)) {
            // Already pinned counts as success: the result's boolean is true here and false in
            // every other result built in this method.
            ShortcutPinResult result = new ShortcutPinResult(
                    shortcutInfo.shortcutId,
                    ResultCode.ALREADY_PINNED,
                    CallbackSource.PINNED_SHORTCUTS_QUERY,
                    true,
                    "Shortcut is already pinned.");
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onPinResult(result);
            } else {
                ShortcutRegistry.handler.post(new ResultDispatchRunnable(callback, result));
            }
            return pinRequest;
        }

        // ── 3. 当前默认启动器是否支持 ─────────────────────────────────────
        if (!ShortcutHelper.isPinShortcutSupported(appContext)) {
            ShortcutPinResult result = new ShortcutPinResult(
                    shortcutInfo.shortcutId,
                    ResultCode.REQUEST_NOT_SUPPORTED,
                    CallbackSource.LOCAL_VALIDATION,
                    false,
                    "Default launcher does not support requestPinShortcut().");
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onPinResult(result);
            } else {
                ShortcutRegistry.handler.post(new ResultDispatchRunnable(callback, result));
            }
            return pinRequest;
        }

        // Becomes true only after the entry is stored and the timeout posted, telling the catch
        // block whether there is registration to undo.
        boolean broadcastRegistered = false;
        try {
            // ── 4. 构造本次请求专属的结果广播 Intent ──────────────────────
            //
            //   * setPackage：限定本应用接收
            //   * setData：URI 上携带 token
            //   * extras：token / shortcutId；requestCode 取 token.hashCode
            final Intent resultIntent = new Intent("com.tapsdk.tapad.internal.shortcut.action.STANDARD_RESULT")
                    .setPackage(appContext.getPackageName())
                    .setData(Uri.parse("tapad-shortcut-pin://result/" + token))
                    .putExtra("com.tapsdk.tapad.internal.shortcut.extra.TOKEN", token)
                    .putExtra("com.tapsdk.tapad.internal.shortcut.extra.SHORTCUT_ID", shortcutInfo.shortcutId);

            // FLAG_IMMUTABLE needs API 23, already guaranteed by the version check. Because the
            // data URI contains the token, two requests never match as the same PendingIntent even
            // if their hashCodes collide, so FLAG_UPDATE_CURRENT cannot overwrite another
            // request's extras.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            final PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                    appContext, token.hashCode(), resultIntent, piFlags);

            // ── 5. 注册待处理请求 + 启动超时定时器 ─────────────────────────
            final String shortcutId = shortcutInfo.shortcutId;
            // The entry keeps the application context (or the given one), the shortcut id and the
            // callback; the cleanup paths use that context to unregister a receiver.
            final ShortcutRegistry.PendingShortcutRequest pending =
                    new ShortcutRegistry.PendingShortcutRequest(
                            appContext.getApplicationContext() != null
                                    ? appContext.getApplicationContext()
                                    : appContext,
                            shortcutId,
                            callback);
            // register runs before the timeout task is attached and before the entry becomes
            // visible in pendingRequests.
            ShortcutRegistry.PendingShortcutRequest.register(pending, token);
            // Stored on the entry before posting so each cleanup path can find the task and cancel
            // it with removeCallbacks.
            pending.timeoutTask = new TimeoutRunnable(token, pending, shortcutId);
            // Put into the map before the timeout is posted, so the entry exists before the
            // timeout can fire.
            ShortcutRegistry.pendingRequests.put(token, pending);
            ShortcutRegistry.handler.postDelayed(pending.timeoutTask, options.timeoutMillis);
            broadcastRegistered = true;

            // ── 6. 向 launcher 发起申请 ──────────────────────────────────
            final boolean launched = ShortcutHelper.requestPinShortcut(
                    appContext, shortcutInfo, resultPendingIntent.getIntentSender());
            // On true the method returns without reporting; the outcome is left to the stored
            // entry.
            if (!launched) {
                // requestPinShortcut 返回 false：清理登记并回调 REQUEST_REJECTED
                ShortcutPinResult res = new ShortcutPinResult(shortcutInfo.shortcutId,
                        ResultCode.REQUEST_REJECTED,
                        CallbackSource.LOCAL_VALIDATION,
                        false,
                        "ShortcutManager.requestPinShortcut() returned false.");
                // Cleanup happens before reporting, and reporting only if the entry was still
                // present, so a request whose entry was already removed elsewhere gets no second
                // report.
                final ShortcutRegistry.PendingShortcutRequest removed = ShortcutRegistry.pendingRequests.remove(token);
                if (removed != null) {
                    // Read before the entry's callback field is cleared below.
                    ShortcutPinCallback cb = removed.callback;
                    Runnable timeoutTask = removed.timeoutTask;
                    if (timeoutTask != null) {
                        ShortcutRegistry.handler.removeCallbacks(timeoutTask);
                        removed.timeoutTask = null;
                    }
                    if (removed.receiverRegistered) {
                        ShortcutPinResultReceiver receiver = removed.receiver;
                        if (receiver != null) {
                            try {
                                removed.context.unregisterReceiver(receiver);
                            } catch (Throwable ignored) {
                            }
                            removed.receiverRegistered = false;
                            removed.receiver = null;
                        }
                    }
                    removed.callback = null;
                    if (cb != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            cb.onPinResult(res);
                        } else {
                            ShortcutRegistry.handler.post(new ResultDispatchRunnable(cb, res));
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // 任何未预期异常都不能把广播 / 注册挂着不清理
            final String msg = t.getMessage();
            // Uses the exception's message, or its simple class name when the message is null or
            // empty, e.g. a bare new IllegalStateException() reports "IllegalStateException".
            final ShortcutPinResult result = new ShortcutPinResult(
                    shortcutInfo.shortcutId,
                    ResultCode.ERROR,
                    CallbackSource.EXCEPTION,
                    false,
                    TextUtils.isEmpty(msg) ? t.getClass().getSimpleName() : msg);

            if (broadcastRegistered) {
                // 广播 / 超时定时器已注册：完整清理后，把错误结果交给用户
                final ShortcutRegistry.PendingShortcutRequest removed = ShortcutRegistry.pendingRequests.remove(token);
                if (removed != null) {
                    final ShortcutPinCallback cb = removed.callback;
                    Runnable timeoutTask = removed.timeoutTask;
                    if (timeoutTask != null) {
                        ShortcutRegistry.handler.removeCallbacks(timeoutTask);
                        removed.timeoutTask = null;
                    }
                    if (removed.receiverRegistered) {
                        ShortcutPinResultReceiver receiver = removed.receiver;
                        if (receiver != null) {
                            try {
                                removed.context.unregisterReceiver(receiver);
                            } catch (Throwable ignored) {
                            }
                            removed.receiverRegistered = false;
                            removed.receiver = null;
                        }
                    }
                    removed.callback = null;
                    if (cb != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            cb.onPinResult(result);
                        } else {
                            ShortcutRegistry.handler.post(new ResultDispatchRunnable(cb, result));
                        }
                    }
                }
            } else {
                // 尚未注册广播：只需把错误结果回调出去
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback.onPinResult(result);
                } else {
                    ShortcutRegistry.handler.post(new ResultDispatchRunnable(callback, result));
                }
            }
        }

        // Each path that does not throw returns the same PinRequest, whether the result was
        // reported already or is still pending.
        return pinRequest;
    }

    /** 当前是否支持通过默认启动器申请桌面快捷方式。 */
    public static boolean isRequestPinSupported(Context context) {
        // Returns false for a null context or below Android 8.0 without asking ShortcutHelper.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        return ShortcutHelper.isPinShortcutSupported(appContext);
    }

    /** 查询指定快捷方式 ID 是否已固定到启动器。 */
    public static boolean isShortcutPinned(Context context, String shortcutId) {
        // Null or empty ids, a null context and Android below 8.0 all answer false without
        // querying.
        if (context == null || TextUtils.isEmpty(shortcutId)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        return ShortcutHelper.hasPinnedShortcut(appContext, shortcutId);
    }
}
