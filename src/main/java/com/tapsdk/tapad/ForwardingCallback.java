/*
 * Adapts an ad-load result listener to a MainThread.Callback: failures pass through unchanged,
 * successes are cast to AdLoadResult before forwarding, and when the target callback is null both
 * calls do nothing.
 */
package com.tapsdk.tapad;

/**
 * Forwards success and failure callbacks of an {@link AdLoader.AdLoadResultListener} to a
 * {@link MainThread.Callback}.
 */
public final class ForwardingCallback implements AdLoader.AdLoadResultListener {

    public final MainThread.Callback listener;

    public ForwardingCallback(MainThread.Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception exception) {
        if (listener != null) {
            listener.onFailure(exception);
        }
    }

    @Override
    public void onSuccess(Object result) {
        AdLoadResult loadResult = (AdLoadResult) result;
        if (listener != null) {
            listener.onSuccess(loadResult);
        }
    }
}
