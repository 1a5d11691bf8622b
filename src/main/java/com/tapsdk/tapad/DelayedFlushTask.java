package com.tapsdk.tapad;

/**
 * Drains the target and, if anything is still pending, sends it through the target's sink.
 */
public final class DelayedFlushTask implements Runnable {
    public final EventBatcher target;

    public DelayedFlushTask(EventBatcher target) {
        this.target = target;
    }

    @Override
    public final void run() {
        EventBatcher target = this.target;
        // Holding the batcher's own lock makes drain, the pending check and the send one step for
        // other code that also locks the batcher.
        synchronized (target) {
            target.drain();
            if (target.hasPending()) {
                target.sink.send();
            }
        }
    }
}
