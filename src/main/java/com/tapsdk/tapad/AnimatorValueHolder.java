/*
 * Holds an AnimatorHolder as an AnimationController listener and declares no methods of its own.
 */
package com.tapsdk.tapad;

public final class AnimatorValueHolder implements AnimationController.AnimatorListener {
    public final AnimatorHolder wrapped;

    public AnimatorValueHolder(AnimatorHolder wrapped) {
        this.wrapped = wrapped;
    }
}
