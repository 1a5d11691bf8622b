/*
 * Holds a single background looper thread, created when the class is first used. Work posted to
 * its handler runs in post order.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread whose handler runs posted work in order.
 */
public final class WorkerHandler {
    private static final WorkerHandler INSTANCE = new WorkerHandler();

    public final Handler handler;

    private WorkerHandler() {
        HandlerThread thread = new HandlerThread("tapad-worker");
        thread.start();
        // getLooper blocks until the started thread has prepared its looper.
        handler = new Handler(thread.getLooper());
    }

    public static WorkerHandler getInstance() {
        return INSTANCE;
    }
}
