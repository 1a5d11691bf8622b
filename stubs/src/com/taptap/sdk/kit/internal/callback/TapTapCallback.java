package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

/** Stand-in for the login service's callback (stubs/). */
public interface TapTapCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onFail(TapTapException exception);
}
