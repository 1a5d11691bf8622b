/*
 * Attaches the player to the surface when the surface appears and marks it ready and prepared
 * before asking the state holder to start. Losing the surface clears only the ready flag, so
 * prepared stays set.
 */
package com.tapsdk.tapad;

import android.view.SurfaceHolder;

/** The splash video's surface: once it exists the player draws on it and playback may start. */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final VideoPlayerState holder;

    public SurfaceCallback(VideoPlayerState holder) {
        this.holder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        SurfaceMediaPlayerWrapper wrapper = holder.mediaPlayerWrapper;
        // Without a player the surface is ignored and neither flag changes.
        if (wrapper == null || wrapper.mediaPlayer == null) {
            return;
        }
        wrapper.mediaPlayer.setDisplay(surfaceHolder);
        holder.surfaceReady.set(true);
        holder.prepared.set(true);
        holder.tryStartPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder.surfaceReady.set(false);
    }
}
