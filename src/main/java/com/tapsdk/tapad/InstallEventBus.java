/*
 * A process-wide bus. register adds a Subscription to the list for its event class and returns it
 * as the handle that cancels it. post finds listeners only by the event's exact class and queues
 * one main-thread task per subscription, so delivery is asynchronous even when post is called on
 * the main thread.
 */
package com.tapsdk.tapad;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Events keyed by their class; each listener of the posted event's class gets it on the main thread. */
public final class InstallEventBus {
    public static final InstallEventBus registry = new InstallEventBus();

    public final Map<Class<?>, List<Subscription>> subscriptions = new ConcurrentHashMap<>();

    public Subscription register(Class<?> eventType, Listener listener) {
        Subscription subscription = new Subscription(eventType, listener);
        // computeIfAbsent makes the list atomically, so two threads registering the first listener
        // of a class share one list.
        subscriptions.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(subscription);
        return subscription;
    }

    public void post(Object event) {
        // Exact-class lookup: listeners registered for a superclass or interface of the event are
        // not reached. A null event throws here.
        List<Subscription> list = subscriptions.get(event.getClass());
        if (list == null) {
            return;
        }
        // The copy-on-write list iterates a snapshot, so a register or cancel during the loop
        // neither throws nor changes this post.
        for (Subscription subscription : list) {
            MainThread.post(() -> {
                // Checked again when the task runs: a subscription cancelled after post but before
                // the main thread reaches it gets nothing.
                if (!subscription.cancelled) {
                    subscription.listener.onEvent(event);
                }
            });
        }
    }

    public interface Listener {
        void onEvent(Object event);
    }

    public interface Handle {
        boolean isCancelled();

        void cancel();
    }

    public final class Subscription implements Handle {
        public final Class<?> eventType;
        public final Listener listener;
        public volatile boolean cancelled;

        public Subscription(Class<?> eventType, Listener listener) {
            this.eventType = eventType;
            this.listener = listener;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            // Set before removal and volatile, so tasks already queued on the main thread see the
            // cancel.
            cancelled = true;
            List<Subscription> list = subscriptions.get(eventType);
            if (list != null) {
                list.remove(this);
            }
        }
    }
}
