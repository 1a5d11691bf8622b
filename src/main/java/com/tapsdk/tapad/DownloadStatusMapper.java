package com.tapsdk.tapad;

/** A download status (1 idle, 2 downloading, 3 paused, 4 finished, 5 failed) or button state as a 0-based index. */
public final class DownloadStatusMapper {
    private DownloadStatusMapper() {
    }

    public static int ordinal(int state) {
        return state - 1;
    }
}
