/*
 * Marks the playable loading page's progress animation as finished when it ends, and dismisses the
 * page right away if the game is already ready and the view is not released.
 */
package com.tapsdk.tapad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.tapsdk.tapad.internal.ui.views.playable.PlayableLoadingPageView;

public final class PlayableLoadingListener extends AnimatorListenerAdapter {
    public final PlayableLoadingPageView view;

    public PlayableLoadingListener(PlayableLoadingPageView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        view.progressFinished = true;
        if (view.gameReady && !view.released) {
            view.dismiss();
        }
    }
}
