/*
 * Hides the landscape cover image for good once its fade-out ends; LandscapePreparedListener
 * attaches it to the 500 ms alpha fade it starts when the video is prepared.
 */
package com.tapsdk.tapad.stub.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class LandscapeHideViewListener extends AnimatorListenerAdapter {

    public final LandscapePreparedListener preparedListener;

    public LandscapeHideViewListener(LandscapePreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // GONE rather than just transparent, so the cover stops taking layout space and touches.
        preparedListener.owner.coverImageView.setVisibility(View.GONE);
    }
}
