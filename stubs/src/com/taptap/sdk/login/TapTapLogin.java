package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

/**
 * Stand-in for the login service (stubs/). The user's answer comes from the run: {@link #answer} with an account,
 * null for a cancel, or {@link #fail}. A login waits until an answer is given; an answer given before the login is
 * kept for it. The callback is answered on the main thread.
 */
public final class TapTapLogin {

    private interface Answer {
        void give(TapTapCallback<TapTapAccount> callback);
    }

    private static TapTapCallback<TapTapAccount> pending;
    private static Answer answer;

    private TapTapLogin() {
    }

    public static synchronized void loginWithScopes(Activity activity, String[] scopes,
            TapTapCallback<TapTapAccount> callback) {
        pending = callback;
        deliver();
    }

    /** The user logs in as this account, or cancels when it is null. */
    public static synchronized void answer(TapTapAccount account) {
        answer = callback -> {
            if (account == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(account);
            }
        };
        deliver();
    }

    /** The login fails with this message. */
    public static synchronized void fail(String message) {
        answer = callback -> callback.onFail(new TapTapException(message));
        deliver();
    }

    private static void deliver() {
        if (pending == null || answer == null) {
            return;
        }
        TapTapCallback<TapTapAccount> callback = pending;
        Answer given = answer;
        pending = null;
        answer = null;
        new Handler(Looper.getMainLooper()).post(() -> given.give(callback));
    }
}
