/*
 * Starts and cancels app downloads by id as a process-wide singleton. start picks a ranged
 * multi-thread task when the request asks for more than one thread, otherwise a single-stream
 * task, registers it under the id and runs it on a cached thread pool. cancel flags whichever task
 * holds the id and posts a status event for that id through DownloadEventDispatcher.
 */
package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the downloads: byte ranges in parallel ({@link MultiThreadDownloadTask}) or one stream ({@link FileDownloadTask}). */
public final class DownloadEngine {
    private static volatile DownloadEngine instance;

    public final Context context;
    /**
     * Only start adds to these maps and only cancel removes from them.
     */
    public final Map<String, MultiThreadDownloadTask> jobs = new ConcurrentHashMap<>();
    public final Map<String, FileDownloadTask> runners = new ConcurrentHashMap<>();
    public final ExecutorService executor = Executors.newCachedThreadPool();

    private DownloadEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DownloadEngine getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadEngine.class) {
                if (instance == null) {
                    instance = new DownloadEngine(context);
                }
            }
        }
        return instance;
    }

    public void start(String id, DownloadRequest request, File dir) {
        // With the builder's default threadCount of 3 a request goes to the ranged task; a count
        // of 1 or less uses one stream.
        if (request.threadCount > 1) {
            MultiThreadDownloadTask job = new MultiThreadDownloadTask(id, request);
            job.initFiles(dir);
            job.listener = new LocatorDownloadCallback(id);
            jobs.put(id, job);
            executor.execute(job);
        } else {
            FileDownloadTask runner = new FileDownloadTask(request);
            runner.setTargetDirectory(dir);
            runner.listener = new LocatorDownloadCallback(id);
            runners.put(id, runner);
            executor.execute(runner);
        }
    }

    /**
     * Only sets the cancelled flags and interrupts no thread; the status 8 event is posted even
     * when no task held the id.
     */
    public void cancel(String id) {
        MultiThreadDownloadTask job = jobs.remove(id);
        if (job != null) {
            job.cancelled.set(true);
        }
        FileDownloadTask runner = runners.remove(id);
        if (runner != null) {
            runner.cancelled.set(true);
        }
        DownloadEventDispatcher.getInstance().post(new DownloadEvent(new DownloadEvent.Builder(8, id)));
    }
}
