package com.tapsdk.tapad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * The video player of an ad screen: the media player wrapper with the ad's track ids, prepared as soon as its
 * listeners are set; start waits until the prepared listener has marked it prepared.
 */
public final class VideoPlayer {
    public final SurfaceMediaPlayerWrapper player;
    public final String trackBack;
    public final String trackId;
    public final String adType;
    public volatile boolean prepared = false;

    public VideoPlayer(SurfaceMediaPlayerWrapper player, String trackBack, String trackId, String adType) {
        this.player = player;
        this.trackBack = trackBack;
        this.trackId = trackId;
        this.adType = adType;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    /** Sets the listeners and starts preparing; nothing else prepares the player. */
    public void setListeners(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnErrorListener errorListener,
            MediaPlayer.OnVideoSizeChangedListener sizeChangedListener) {
        player.prepare(preparedListener, errorListener, sizeChangedListener);
    }

    public void onPrepared() {
        prepared = true;
    }

    public void start() {
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        player.pause();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    public void release() {
        prepared = false;
        player.release();
    }
}
