/*
 * Forwards an AnimationController completion to an AnimationHelper.Callback as onFinished; a null
 * callback makes completion a no-op.
 */
package com.tapsdk.tapad;

public final class AnimationEndAdapter implements AnimationController.OnCompleteListener {
    public final AnimationHelper.Callback callback;

    public AnimationEndAdapter(AnimationHelper.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        if (callback != null) {
            callback.onFinished();
        }
    }
}
