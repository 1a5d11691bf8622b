package com.tapsdk.tapad;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;

/**
 * Watches a view once started: when at least half of it has been on screen for a second without a break, it runs
 * the callback once (a valid show) and reports to the ad's exposure tracker, if it has one enabled.
 */
public final class ExposureMonitor implements Runnable {
    public static final long CHECK_MILLIS = 100L;
    public static final long VALID_MILLIS = 1000L;

    public final View view;
    public final Runnable callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ExposureTrackerObject tracker;
    public boolean started = false;
    public boolean reported = false;
    public long visibleMillis = 0L;
    /** How long it must be seen for a valid show (a second unless its owner sets another time). */
    public long validMillis = VALID_MILLIS;
    public boolean attached = false;

    public ExposureMonitor(View view, Runnable callback) {
        this.view = view;
        this.callback = callback;
    }

    public void setTracker(ExposureTrackerObject tracker) {
        this.tracker = tracker;
    }

    public void start() {
        // Does nothing while already started or after a report, so onExposed and onPlaybackStarted
        // together still run one timer.
        if (!started && !reported) {
            started = true;
            handler.postDelayed(this, CHECK_MILLIS);
        }
    }

    /** Watches no more, as when the ad's view is released. */
    public void stop() {
        handler.removeCallbacks(this);
        // Clears started so a later start() can re-arm it, unless the show was already reported.
        started = false;
    }

    /** The video began to play: what the screen shows now counts, from here. */
    public void onPlaybackStarted() {
        start();
    }

    @Override
    public void run() {
        // A view that has left its window (the screen is gone) is watched no more.
        if (view.isAttachedToWindow()) {
            // Remembers that the view was attached once; a view never attached keeps being polled.
            attached = true;
        } else if (attached) {
            // Returns without reposting, and started stays true, so start() cannot re-arm this
            // monitor.
            return;
        }
        Rect rect = new Rect();
        boolean visible = view.isShown() && view.getGlobalVisibleRect(rect)
                && 2L * rect.width() * rect.height() >= (long) view.getWidth() * view.getHeight();
        // Any tick without enough visibility resets the count, so a 1000 ms validMillis needs 10
        // visible ticks in a row.
        visibleMillis = visible ? visibleMillis + CHECK_MILLIS : 0L;
        if (visibleMillis < validMillis) {
            handler.postDelayed(this, CHECK_MILLIS);
            return;
        }
        // Set before the callback runs, so start() never re-arms a monitor that has reported.
        reported = true;
        if (tracker != null && tracker.enabled) {
            tracker.report(tracker.trackInfo, null, ExposureTrackerObject.viewInfo(view));
        }
        callback.run();
    }
}
