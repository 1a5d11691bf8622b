package com.tapsdk.tapad;

/** The feed videos' sound, shared by the ads of one loader: 1 is on, 0 muted. */
public final class VideoVolumeState {

    /**
     * Mutable and shared, so a change here reaches every ad that holds this object.
     */
    public int volume;

    public VideoVolumeState(int volume) {
        this.volume = volume;
    }
}
