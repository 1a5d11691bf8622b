package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of one ObservabilityTracker. A queue that reaches queueSize is sent at once; an event
 * that leaves it below queueSize posts a DelayedFlushTask on the main looper, due after the
 * reporting interval. drain() moves the queued events into the outgoing batch, which sink.send()
 * posts and clears.
 */
public final class EventBatcher {
    /** The 60 s reporting interval (reported as reporting_interval by TapAdImpl.trackInitStart). */
    public static final long FLUSH_DELAY_MS = 60_000L;

    public interface Sink {
        void send();
    }

    public final int queueSize;
    public final Sink sink;
    public JSONArray batch = new JSONArray();
    private final List<JSONObject> queue = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public EventBatcher(int queueSize, Sink sink) {
        this.queueSize = queueSize;
        this.sink = sink;
    }

    /**
     * Each add that stays below queueSize posts its own delayed task, so several flush tasks can
     * be pending at once.
     */
    public synchronized void add(JSONObject event) {
        queue.add(event);
        if (queue.size() >= queueSize) {
            // At queueSize the events move to batch and send runs while this lock is still held.
            drain();
            sink.send();
        } else {
            handler.postDelayed(new DelayedFlushTask(this), FLUSH_DELAY_MS);
        }
    }

    public synchronized void drain() {
        for (JSONObject event : queue) {
            batch.put(event);
        }
        queue.clear();
    }

    public synchronized boolean hasPending() {
        // Counts only batch; events still in the queue are not pending until drain moves them.
        return batch.length() > 0;
    }
}
