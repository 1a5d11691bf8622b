package com.tapsdk.tapad;

/** The type of VideoPlayerState's playback monitor; nothing sets or reads one. */
public final class PlaybackMonitor {
}
