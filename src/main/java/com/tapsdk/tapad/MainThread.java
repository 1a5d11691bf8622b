package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * post runs on the main (UI) thread; execute and executor run in the background.
 */
public final class MainThread {
    /**
     * Threads are created on demand and reused; daemon threads do not hold up JVM exit.
     */
    public static final Executor executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tapad-background");
        t.setDaemon(true);
        return t;
    });

    /**
     * Bound to the main looper, so post() may be called from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void execute(Runnable r) {
        executor.execute(r);
    }

    /** The result of an ad load, as ForwardingCallback hands it on. */
    public interface Callback {
        void onSuccess(AdLoadResult result);

        void onFailure(Exception e);
    }

    public interface TaskCallback {
        void onSuccess(Object result);

        void onError(Exception e);
    }

    /**
     * Runs a callable on an executor and hands its result, or its exception, to the callback on the
     * main thread.
     */
    public static final class Task<T> {
        public final Callable<T> callable;

        public Task(Callable<T> callable) {
            this.callable = callable;
        }

        public void execute(Executor executor, TaskCallback callback) {
            executor.execute(() -> {
                try {
                    // Only Exception is caught; an Error thrown by the callable reaches neither
                    // callback.
                    T result = callable.call();
                    // Both outcomes are delivered on the main thread, never on the executor.
                    post(() -> callback.onSuccess(result));
                } catch (Exception e) {
                    post(() -> callback.onError(e));
                }
            });
        }
    }
}
