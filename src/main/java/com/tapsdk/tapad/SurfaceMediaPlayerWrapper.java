/*
 * Wraps one lazily created MediaPlayer and the Surface it renders to behind the MediaController
 * interface. setDataSource, setSurfaceTexture and prepare create the player when it is absent; the
 * other calls do nothing until one of them has run. MediaPlayer needs its data source before
 * prepare, and readiness arrives later through the prepared listener. release frees the player and
 * the surface and clears both fields, so a later call starts with a fresh player. isPlaying,
 * rewind, pause and start swallow IllegalStateException, so using them in the wrong player state
 * is ignored.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * 基于 {@link MediaPlayer} 的 {@link MediaController} 实现。
 */
public final class SurfaceMediaPlayerWrapper implements MediaController {
    public MediaPlayer mediaPlayer;
    public Surface surface;

    @Override
    public final void setDataSource(Context context, Uri uri) throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // reset returns a reused player to the idle state, which setDataSource requires; a new
        // player is already idle.
        mediaPlayer.reset();
        // A null uri, or one without a scheme, falls through to the context-based overload below.
        if (uri != null && uri.getScheme() != null) {
            String scheme = uri.getScheme();
            // 网络地址直接以字符串形式设置
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                mediaPlayer.setDataSource(uri.toString());
                return;
            }
        }
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public final void setSurfaceTexture(SurfaceTexture texture) {
        // The previous Surface is released before the new texture is wrapped, so switching
        // textures does not keep the old one alive. Release errors are ignored.
        Surface surface = this.surface;
        if (surface != null) {
            try {
                surface.release();
            } catch (Throwable ignored) {
            }
            this.surface = null;
        }
        this.surface = new Surface(texture);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setSurface(this.surface);
    }

    @Override
    public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(listener);
        }
    }

    @Override
    public final void prepare(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnErrorListener errorListener, MediaPlayer.OnVideoSizeChangedListener sizeChangedListener) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        // prepareAsync returns at once. Readiness comes through preparedListener and failures
        // through errorListener.
        mediaPlayer.prepareAsync();
    }

    @Override
    public final void setLooping() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
        }
    }

    @Override
    public final void release() {
        // The player is released before the surface it draws to. Both fields are cleared, so a
        // repeated release call does nothing.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Throwable ignored) {
            }
            this.mediaPlayer = null;
        }
        Surface surface = this.surface;
        if (surface != null) {
            try {
                surface.release();
            } catch (Throwable ignored) {
            }
            this.surface = null;
        }
    }

    @Override
    public final boolean isPlaying() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                // isPlaying can throw IllegalStateException in some player states; that case
                // counts as not playing.
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final void rewind() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                // Seeking to 0 restarts from the beginning without changing whether the player is
                // playing.
                mediaPlayer.seekTo(0);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public final void pause() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                // Checking isPlaying first makes a repeated pause a no-op, and start below uses
                // the same check.
                if (mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public final void start() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    this.mediaPlayer.start();
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
