/*
 * Every 100 ms on the main thread, check walks a snapshot of the tasks. It drops any task whose
 * view is gone, and times how long each remaining view has stayed at least half visible. A task is
 * reported once, when its unbroken visible stretch reaches its exposure time. Tasks live in a
 * concurrent map keyed by container, so they can be added from any thread, while the timing fields
 * are only touched on the main thread.
 */
package com.tapsdk.tapad;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Polls the registered containers of one activity's ads: once a container has been on screen, at least half of
 * it, for its task's exposure time without a break, the listener is told once for that task.
 */
public final class VisibilityChecker<T> {

    public interface Listener<T> {
        void onExposed(T ad, View view);
    }

    /**
     * The polling period, which also limits how precisely an exposure time is met.
     */
    static final long INTERVAL_MS = 100L;

    public final Map<ViewGroup, VisibilityCheckTask> tasks = new ConcurrentHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener<T> listener;
    /**
     * Keeps to one polling chain: a second start while running does not post another check.
     */
    private boolean running;

    public VisibilityChecker(Listener<T> listener) {
        this.listener = listener;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this::check, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removes every callback and message on this handler, so the chain stops even if a check
        // is already queued.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressWarnings("unchecked")
    private void check() {
        if (!running) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Copying the entries lets the loop remove dead tasks without disturbing the iteration.
        for (Map.Entry<ViewGroup, VisibilityCheckTask> entry : new ArrayList<>(tasks.entrySet())) {
            VisibilityCheckTask<T> task = entry.getValue();
            View view = task.viewRef != null ? task.viewRef.get() : null;
            if (view == null) {
                tasks.remove(entry.getKey());
            } else if (!task.exposed) {
                // A single poll that fails the test resets the stretch. For example, with an
                // exposure time of 1000, a view first seen visible at 500 is reported at the poll
                // at or after 1500, unless a poll in between finds it hidden.
                if (!isMostlyVisible(view)) {
                    task.visibleSince = 0;
                } else if (task.visibleSince == 0) {
                    task.visibleSince = now;
                }
                if (task.visibleSince != 0 && now - task.visibleSince >= task.exposureTime) {
                    task.exposed = true;
                    listener.onExposed(task.ad, view);
                }
            }
        }
        handler.postDelayed(this::check, INTERVAL_MS);
    }

    static boolean isMostlyVisible(View view) {
        Rect rect = new Rect();
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        // Compares doubled visible area with full area in longs, so large views cannot overflow. A
        // 100×200 view with a 100×100 visible part gives 20000 on both sides, which passes.
        return 2L * rect.width() * rect.height() >= (long) view.getWidth() * view.getHeight();
    }

    public static final class VisibilityCheckTask<T> {
        public final T ad;
        public WeakReference<View> viewRef;
        public int exposureTime;
        /**
         * 0 means no visible stretch is running.
         */
        long visibleSince;
        /**
         * Once true, the task is skipped but kept until its view is collected.
         */
        boolean exposed;

        public VisibilityCheckTask(T ad) {
            this.ad = ad;
        }
    }
}
