/*
 * When the cover's fade-out animation ends, hides the player's cover image with GONE, so it no
 * longer takes layout space.
 */
package com.tapsdk.tapad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** The video's cover has faded out: it is hidden. */
public final class CoverFadeListener extends AnimatorListenerAdapter {
    public final VideoPlayerState holder;

    public CoverFadeListener(VideoPlayerState holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Skips hiding when the player state holds no cover image.
        if (holder.coverImage != null) {
            holder.coverImage.setVisibility(View.GONE);
        }
    }
}
