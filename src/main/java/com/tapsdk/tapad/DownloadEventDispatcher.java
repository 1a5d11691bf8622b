/*
 * Routes download events to the listeners registered for their task key and always delivers on the
 * worker handler's thread. post either delivers inline or hops to that thread; delivery first
 * stores the event and its status as the key's latest, then calls each listener in registration
 * order.
 */
package com.tapsdk.tapad;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each {@link DownloadEvent} to the listeners of its task key ({@code taskKey}), on the
 * worker thread that {@link DownloadManager} keeps its tasks on; it remembers each key's last event.
 */
public final class DownloadEventDispatcher {
    private static final DownloadEventDispatcher INSTANCE = new DownloadEventDispatcher();

    public final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();
    public final Map<String, DownloadEvent> events = new ConcurrentHashMap<>();
    public final Map<String, Integer> states = new ConcurrentHashMap<>();

    public static DownloadEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void register(String key, Listener listener) {
        // computeIfAbsent creates the key's list atomically; the copy-on-write list lets a
        // listener register while an event is being delivered.
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void post(DownloadEvent event) {
        android.os.Handler worker = WorkerHandler.getInstance().handler;
        // Already on the worker thread: delivers at once instead of posting to the back of its
        // queue.
        if (Looper.myLooper() == worker.getLooper()) {
            deliver(event);
        } else {
            worker.post(() -> deliver(event));
        }
    }

    private void deliver(DownloadEvent event) {
        // Stored before the listener check, so a key with no listeners still records its latest
        // event and status.
        events.put(event.taskKey, event);
        states.put(event.taskKey, event.statusCode);
        List<Listener> list = listeners.get(event.taskKey);
        if (list == null) {
            return;
        }
        for (Listener listener : list) {
            // A throwing listener is logged and skipped; the remaining listeners still get the
            // event.
            try {
                listener.handleEvent(event);
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("DownloadEventDispatcher: Error in listener: "));
            }
        }
    }

    public interface Listener {
        void handleEvent(DownloadEvent event);
    }
}
