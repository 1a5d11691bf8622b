package com.tapsdk.tapad;

/** Reads the status code of a {@link DownloadEvent}. */
public final class DownloadStatusMapper {

    /** The event codes 0 to 8 as they are; -1 for anything else. */
    public static int ordinalOf(int statusCode) {
        // e.g. 8 gives 8, while 9 or -3 gives -1.
        return statusCode >= 0 && statusCode <= 8 ? statusCode : -1;
    }

    /** A presenter's download status (1 idle, 2 downloading, 3 paused, 4 finished, 5 failed) or a button state, 0-based. */
    public static int ordinal(int state) {
        // e.g. paused (3) gives 2; a state of 0 gives -1.
        return state - 1;
    }
}
