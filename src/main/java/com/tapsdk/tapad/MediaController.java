/*
 * Declares the player operations that the ad screens call: a source is set, prepare takes the
 * prepared, error and size-change listeners, and start, pause, rewind, volume, looping and release
 * control playback after that.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * The operations of a video player that the ad screens drive.
 */
public interface MediaController {
    void setDataSource(Context context, Uri uri) throws IOException;

    void setVolume(float leftVolume, float rightVolume);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void prepare(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnErrorListener errorListener,
            MediaPlayer.OnVideoSizeChangedListener sizeChangedListener);

    void setLooping();

    void release();

    boolean isPlaying();

    void rewind();

    void pause();

    void start();
}
