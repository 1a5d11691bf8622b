package com.tapsdk.tapad;

/**
 * Small mappings of ad settings to codes.
 */
public final class DownloadStateChecker {

    private DownloadStateChecker() {
    }

    /** Whether a download status (DownloadPresenter.getDownloadStatus) is the one asked for. */
    public static boolean isState(int expected, int status) {
        return expected == status;
    }

    /**
     * An overlay's position to its corner: 0 start-top, 1 end-top, 2 start-bottom, 3 end-bottom
     * (also for null or an unknown name).
     */
    public static int toAlignment(String position) {
        // equals is called on the literal, so a null position skips every branch; matching is
        // case-sensitive, so "TOP_START" gives 3.
        if ("top_start".equals(position)) {
            return 0;
        } else if ("top_end".equals(position)) {
            return 1;
        } else if ("bottom_start".equals(position)) {
            return 2;
        }
        return 3;
    }
}
