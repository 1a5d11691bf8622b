/*
 * Keeps one DownloadTask per ad, keyed by DownloadKeyUtils.key, and moves it through DownloadState
 * as downloads are requested, paused, resumed and cancelled, or reported by the download engine.
 * The public download, cancel, pause and resume methods only post to the WorkerHandler, so the
 * private handlers behind them run there and return nothing to the caller. startDownload builds an
 * ApkFileLocator, starts it and registers with DownloadEventDispatcher. Engine events then come
 * back through handleDownloadEvent, which updates state and progress and sends tracking events
 * through EventTracker. setState and notifyProgress post every state or progress change to the
 * listener on the main thread.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 下载管理器 WeakReference + 不延长 Activity 生命周期
 * <p>
 * 统一的下载控制入口：下载 / 取消 / 暂停 / 恢复，主线程回调状态与进度
 */
public final class DownloadManager {
    /**
     * 下载任务状态
     */
    public enum DownloadState {
        IDLE,           // 空闲
        STARTING,       // 启动中
        DOWNLOADING,    // 下载中
        PAUSED,         // 已暂停（可恢复）
        COMPLETED,      // 已完成
        FAILED,         // 失败（可重试）
        CANCELED        // 已取消
    }

    /**
     * Holds the application context rather than the caller's, so an Activity passed in is not
     * retained by this manager; get() can still return null, which requestDownload and
     * startDownload check.
     */
    public final WeakReference<Context> context;
    /**
     * Tracking code uses this lookup to find a task id's AdInfo and AdType. It reads the tasks
     * map, so it only sees tasks still registered there.
     */
    public final DownloadInfoProvider infoSource;
    /**
     * Volatile so that a listener set from another thread is seen by the worker. Each notify
     * method copies it into a local before posting, so the callback goes to the listener that was
     * current when the change happened. Null means no callbacks.
     */
    public volatile DownloadListener listener;
    /**
     * One task per download key, in a plain unsynchronized HashMap. startDownload replaces an
     * existing entry, and only cancelDownload removes one.
     */
    public final HashMap<String, DownloadTask> tasks = new HashMap<>();

    /**
     * Both callbacks run on the main thread through MainThread.post; an exception they throw is
     * logged and swallowed.
     */
    public interface DownloadListener {
        void onProgress(int progress, String taskId);

        void onStateChange(String taskId, DownloadState state);
    }

    /**
     * 构造函数
     */
    public DownloadManager(Context context) {
        // The context passed in must be non-null, because getApplicationContext is called on it
        // directly.
        this.context = new WeakReference<>(context.getApplicationContext());

        // 初始化信息源（依赖查找功能）
        this.infoSource = new DownloadInfoProvider(new DownloadInfoProvider.Lookup() {
            @Override
            public AdInfo getAdInfo(String taskId) {
                // An unknown task id yields null, and every tracking branch returns early on null.
                DownloadTask downloadTask = tasks.get(taskId);
                return downloadTask != null ? downloadTask.info : null;
            }

            @Override
            public AdType getAdType(String taskId) {
                DownloadTask downloadTask = tasks.get(taskId);
                // An unknown task id falls back to InterstitialAd rather than null, so tracking
                // always has an ad type.
                return downloadTask != null ? downloadTask.adType : AdType.InterstitialAd;
            }
        });
    }

    /**
     * 请求开始下载
     */
    private void requestDownload(final AdInfo info, final AdType adType) {
        // 基础校验
        if (info.appInfo == null || info.appInfo.downloadUrl == null) {
            // Invalid ad data is only logged: no task is created and no state changes. The info
            // argument itself must be non-null.
            TapADLogger.e("SimpleDownloadManager: Invalid AdInfo for download");
            return;
        }

        // The same key identifies the task in this map and the listener registration in the
        // dispatcher; resume also uses it as the file name.
        final String taskId = DownloadKeyUtils.key(info);
        DownloadTask downloadTask = tasks.get(taskId);
        // A missing task counts as IDLE. PAUSED, FAILED and CANCELED are not blocked below, so
        // requesting a paused ad starts a fresh download instead of resuming it.
        DownloadState state = downloadTask != null ? downloadTask.state : DownloadState.IDLE;

        // 如果任务已完成或正在下载中，不重复执行
        if (state == DownloadState.COMPLETED || state == DownloadState.DOWNLOADING || state == DownloadState.STARTING) {
            return;
        }

        Context ctx = context.get();
        // When DownloadedApkChecker.check passes for this ad, a task is recorded straight as COMPLETED
        // without downloading; if the context is gone, a real download is attempted and
        // startDownload then logs and returns.
        if (ctx != null && DownloadedApkChecker.check(ctx, info)) {
            final DownloadTask ensuredDownloadTask = new DownloadTask(adType, info, taskId);
            tasks.put(taskId, ensuredDownloadTask);
            setState(ensuredDownloadTask, DownloadState.COMPLETED);
        } else {
            // startDownload puts a new task in place of any existing FAILED, PAUSED or CANCELED
            // one, so that task's progress and startTime are lost.
            startDownload(adType, info, taskId);
        }
    }

    /**
     * 处理下载事件
     */
    private void handleDownloadEvent(String taskId, DownloadEvent event) {
        // Events for keys no longer in the map are dropped, for example those that arrive after
        // cancelDownload has removed the task.
        DownloadTask downloadTask = tasks.get(taskId);
        if (downloadTask == null) {
            return;
        }

        // Events are mapped to small codes by DownloadStatusMapper; codes 6 and anything unknown
        // are ignored.
        switch (DownloadStatusMapper.ordinalOf(event.statusCode)) {
            // In each tracking branch, the early returns (no AdInfo, not trackable, tracker
            // disabled) skip only the tracking step. Nothing follows the switch, so a return has
            // the same effect as break.
            case 0: {
                // 下载开始
                if (downloadTask.startTime < 0) {
                    // startTime is set only while it is still negative, so whichever comes first
                    // (start, progress or code 3) fixes it. elapsedRealtime is not affected by
                    // wall-clock changes.
                    downloadTask.startTime = SystemClock.elapsedRealtime();
                }
                AdInfo adInfo = infoSource.lookup.getAdInfo(taskId);
                if (adInfo == null) {
                    return;
                }
                AdType adType = infoSource.lookup.getAdType(taskId);
                if (!DownloadTrackHelper.isTrackable(adInfo)) {
                    return;
                }
                HashMap<String, Object> params = DownloadTrackHelper.baseParams(adInfo);
                // app_size is added only to the started event; the other events carry just the
                // base params and their own fields.
                params.put("app_size", DownloadTrackHelper.appSize(adInfo));
                EventTracker observability = EventTracker.getInstance();
                String trackBackData = adInfo.trackBackData.requestId;
                String trackId = adInfo.trackId;
                String packageName = DownloadTrackHelper.packageName(adInfo);
                if (!observability.enabled) {
                    return;
                }
                try {
                    // A tracking failure is caught and logged so that it cannot break the handling
                    // of a download event.
                    observability.track("4e8f1de8", new EventBuilder().requestId(trackBackData).trackId(trackId)
                            .adType(adType).param(packageName, "package_name").extras(params).build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking download_started", e);
                }
                break;
            }

            // Progress is stored on the task before anything else. pauseDownload reports this
            // stored value as progress_when_paused.
            case 1: {
                // 下载进度
                if (downloadTask.startTime < 0) {
                    downloadTask.startTime = SystemClock.elapsedRealtime();
                }
                final int newProgress = event.progress;
                downloadTask.progress = newProgress;
                // The listener hears about every progress event, whether or not the ad is
                // trackable. It receives only the percent and the task id; the byte counts are not
                // forwarded.
                notifyProgress(taskId, newProgress, event.downloadedBytes, event.totalBytes);
                long downloadedBytes = event.downloadedBytes;
                long totalBytes = event.totalBytes;
                double speed = event.speed;
                AdInfo adInfo = infoSource.lookup.getAdInfo(taskId);
                if (adInfo == null) {
                    return;
                }
                AdType adType = infoSource.lookup.getAdType(taskId);
                // 每 10% 上报一次进度
                if (!DownloadTrackHelper.isTrackable(adInfo) || newProgress % 10 != 0) {
                    return;
                }
                HashMap<String, Object> params = DownloadTrackHelper.baseParams(adInfo);
                EventTracker observability = EventTracker.getInstance();
                String trackBackData = adInfo.trackBackData.requestId;
                String trackId = adInfo.trackId;
                String packageName = DownloadTrackHelper.packageName(adInfo);
                if (!observability.enabled) {
                    return;
                }
                try {
                    observability.track("20057761",
                            new EventBuilder().requestId(trackBackData).trackId(trackId).adType(adType)
                                    .param(packageName, "package_name")
                                    .param(newProgress, "progress_percent").param(downloadedBytes, "downloaded_bytes")
                                    .param(totalBytes, "total_bytes").param(speed, "download_speed").extras(params)
                                    .build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking download_progress", e);
                }
                break;
            }

            // Codes 2 and 4 call release() on the task but leave its state unchanged.
            case 2:
            case 4:
                downloadTask.release();
                break;

            // Code 3 only records the start time if it is still unset, and changes nothing else.
            case 3:
                if (downloadTask.startTime < 0) {
                    downloadTask.startTime = SystemClock.elapsedRealtime();
                }
                break;

            // COMPLETED is set, and so notified, before the record store and tracking steps, so
            // the listener hears of completion even if the ad is not trackable.
            case 5: {
                // 下载完成
                setState(downloadTask, DownloadState.COMPLETED);
                DownloadRecordStore.getInstance().add(downloadTask.info);

                AppInfo appInfo = downloadTask.info.appInfo;
                // File size comes from the ad's app info; it is 0 when the ad has no app info.
                long fileSize = appInfo != null ? appInfo.apkSizeBytes : 0L;
                downloadTask.release();
                // download_duration is finishTime as it stands after release() has run; the field
                // is zeroed once read.
                long duration = downloadTask.finishTime;
                downloadTask.finishTime = 0L;

                AdInfo adInfo = infoSource.lookup.getAdInfo(taskId);
                if (adInfo == null) {
                    return;
                }
                AdType adType = infoSource.lookup.getAdType(taskId);
                if (!DownloadTrackHelper.isTrackable(adInfo)) {
                    return;
                }
                HashMap<String, Object> params = DownloadTrackHelper.baseParams(adInfo);
                EventTracker observability = EventTracker.getInstance();
                String trackBackData = adInfo.trackBackData.requestId;
                String trackId = adInfo.trackId;
                String packageName = DownloadTrackHelper.packageName(adInfo);
                if (!observability.enabled) {
                    return;
                }
                try {
                    observability.track("57c0fe07",
                            new EventBuilder().requestId(trackBackData).trackId(trackId).adType(adType)
                                    .param(packageName, "package_name")
                                    .param(duration, "download_duration").param(fileSize, "file_size").extras(params)
                                    .build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking download_completed", e);
                }
                break;
            }

            // After a failure the task stays in the map as FAILED. resumeDownload can retry it
            // with reason retry_after_error, and requestDownload can restart it.
            case 7: {
                // 下载失败
                TapADLogger.e("SimpleDownloadManager: Download failed for " + taskId + ": " + event.errorDetail);

                downloadTask.release();
                setState(downloadTask, DownloadState.FAILED);

                int errorCode = event.errorCode;
                String errorMessage = event.errorDetail;
                AdInfo adInfo = infoSource.lookup.getAdInfo(taskId);
                if (adInfo == null) {
                    return;
                }
                AdType adType = infoSource.lookup.getAdType(taskId);
                if (errorMessage == null) {
                    // A null detail is reported to tracking as "Unknown error", although the log
                    // line above still prints null.
                    errorMessage = "Unknown error";
                }
                if (!DownloadTrackHelper.isTrackable(adInfo)) {
                    return;
                }
                HashMap<String, Object> params = DownloadTrackHelper.baseParams(adInfo);
                EventTracker observability = EventTracker.getInstance();
                String trackBackData = adInfo.trackBackData.requestId;
                String trackId = adInfo.trackId;
                String packageName = DownloadTrackHelper.packageName(adInfo);
                if (!observability.enabled) {
                    return;
                }
                try {
                    observability.track("ebb3b947",
                            new EventBuilder().requestId(trackBackData).trackId(trackId).adType(adType)
                                    .param(packageName, "package_name")
                                    .param(errorCode, "error_code").param(errorMessage, "error_message").extras(params)
                                    .build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking download_failed", e);
                }
                break;
            }

            // An engine-reported cancel keeps the task in the map and keeps its dispatcher
            // registration, unlike cancelDownload. A later request still starts afresh, because
            // CANCELED is not blocked.
            case 8:
                downloadTask.release();
                setState(downloadTask, DownloadState.CANCELED);
                break;

            default:
                break;
        }
    }

    /**
     * 取消下载 统一的取消入口
     */
    private void cancelDownload(final AdInfo info) {
        // An ad with no task is ignored.
        final String taskId = DownloadKeyUtils.key(info);
        final DownloadTask downloadTask = tasks.get(taskId);
        if (downloadTask != null) {
            ApkFileLocator locator = downloadTask.locator;
            // The engine is told to cancel only when the locator has a download id; otherwise only
            // the local bookkeeping below runs.
            if (locator != null && locator.downloadId != null) {
                DownloadEngine.getInstance(locator.context).cancel(locator.downloadId);
            }

            downloadTask.release();
            // CANCELED is notified before the task is removed, so the listener still gets the
            // state change.
            setState(downloadTask, DownloadState.CANCELED);
            // Clears this key's listener, event and state entries in the dispatcher, so no handler
            // for the key is left behind.
            DownloadEventDispatcher dispatcher = DownloadEventDispatcher.getInstance();
            dispatcher.listeners.remove(taskId);
            dispatcher.events.remove(taskId);
            dispatcher.states.remove(taskId);
            // After removal, a new request for this ad is treated as IDLE and starts from scratch.
            tasks.remove(taskId);
        }
    }

    /**
     * 暂停下载
     */
    private void pauseDownload(final AdInfo info) {
        final String taskId = DownloadKeyUtils.key(info);
        DownloadTask downloadTask = tasks.get(taskId);
        // Only a DOWNLOADING task can pause. STARTING, PAUSED, FAILED and the other states are
        // left as they are.
        if (downloadTask == null || downloadTask.state != DownloadState.DOWNLOADING) {
            return;
        }

        ApkFileLocator locator = downloadTask.locator;
        // With a null locator nothing happens at all: the state stays DOWNLOADING and no event is
        // tracked.
        if (locator != null) {
            if (locator.downloadId != null) {
                locator.paused = true;
                DownloadEngine engine = DownloadEngine.getInstance(locator.context);
                String downloadId = locator.downloadId;
                // The engine keeps multi-thread jobs and single runners in separate maps under the
                // same id. The jobs map is checked first; a runner is looked up only when there is
                // no job.
                MultiThreadDownloadTask job = engine.jobs.get(downloadId);
                FileDownloadTask.DownloadListener callback;
                // 只有状态为 2 的任务会切换到状态 3（暂停）
                if (job != null) {
                    // Only status 2 moves to 3. A job or runner in any other status is left alone,
                    // but afterPause and the PAUSED state below are applied anyway.
                    if (job.status == 2) {
                        job.paused.set(true);
                        job.status = 3;
                        callback = job.listener;
                        if (callback != null) {
                            ((LocatorDownloadCallback) callback).onPaused();
                        }
                    }
                } else {
                    FileDownloadTask runner = engine.runners.get(downloadId);
                    if (runner != null && runner.state == 2) {
                        runner.paused.set(true);
                        runner.state = 3;
                        callback = runner.listener;
                        if (callback != null) {
                            ((LocatorDownloadCallback) callback).onPaused();
                        }
                    }
                }
                locator.afterPause();
            }
            // PAUSED is set even when the locator has no download id and so no engine work was
            // paused.
            setState(downloadTask, DownloadState.PAUSED);
            downloadTask.release();

            // This is the value from the last progress event, for example 40, which is reported as
            // progress_when_paused.
            int progress = downloadTask.progress;
            AdInfo adInfo = infoSource.lookup.getAdInfo(taskId);
            if (adInfo != null) {
                AdType adType = infoSource.lookup.getAdType(taskId);
                if (DownloadTrackHelper.isTrackable(adInfo)) {
                    HashMap<String, Object> params = DownloadTrackHelper.baseParams(adInfo);
                    params.put("pause_reason", "user_pause");
                    params.put("progress_when_paused", progress);
                    EventTracker observability = EventTracker.getInstance();
                    String trackBackData = adInfo.trackBackData.requestId;
                    String trackId = adInfo.trackId;
                    String packageName = DownloadTrackHelper.packageName(adInfo);
                    if (observability.enabled) {
                        try {
                            observability.track("ee00dc91", new EventBuilder().requestId(trackBackData)
                                    .trackId(trackId).adType(adType).param(packageName, "package_name").extras(params)
                                    .build());
                        } catch (Exception e) {
                            TapADLogger.e("ObservabilityManager: Error tracking download_paused", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * 恢复下载 智能恢复：根据之前的状态决定如何恢复
     */
    private void resumeDownload(AdInfo info) {
        final String taskId = DownloadKeyUtils.key(info);
        DownloadTask downloadTask = tasks.get(taskId);

        // 只有暂停或失败状态才能恢复
        if (downloadTask == null
                || (downloadTask.state != DownloadState.PAUSED && downloadTask.state != DownloadState.FAILED)) {
            // A missing task, or one in any state other than PAUSED or FAILED, is ignored.
            return;
        }

        // 记录 Observability 恢复事件
        String resumeReason = downloadTask.state == DownloadState.FAILED ? "retry_after_error" : "user_resume";
        // The resume event is tracked before any restart, so it is sent even when the restart
        // below fails for lack of a URL.
        AdInfo adInfo = infoSource.lookup.getAdInfo(taskId);
        if (adInfo != null) {
            AdType adType = infoSource.lookup.getAdType(taskId);
            if (DownloadTrackHelper.isTrackable(adInfo)) {
                HashMap<String, Object> params = DownloadTrackHelper.baseParams(adInfo);
                params.put("resume_reason", resumeReason);
                EventTracker observability = EventTracker.getInstance();
                String trackBackData = adInfo.trackBackData.requestId;
                String trackId = adInfo.trackId;
                String packageName = DownloadTrackHelper.packageName(adInfo);
                if (observability.enabled) {
                    try {
                        observability.track("e9250d84", new EventBuilder().requestId(trackBackData)
                                .trackId(trackId).adType(adType).param(packageName, "package_name").extras(params)
                                .build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking download_resumed", e);
                    }
                }
            }
        }

        ApkFileLocator locator = downloadTask.locator;
        if (locator != null && locator.downloadId != null) {
            String downloadId = locator.downloadId;
            if (downloadId != null) {
                locator.paused = false;
                // A dispatcher event with code 4 is posted for this download id before the request
                // is rebuilt.
                DownloadEvent.Builder eventBuilder = new DownloadEvent.Builder(4, downloadId);
                DownloadEvent resumeEvent = new DownloadEvent(eventBuilder);
                DownloadEventDispatcher.getInstance().post(resumeEvent);
                ApkUrlInfo apkUrlInfo = locator.getApkUrlInfo();
                if (apkUrlInfo != null && !TextUtils.isEmpty(apkUrlInfo.url)) {
                    // The file name is the download key of the locator's ad, written into
                    // ApkFileLocator.downloadDir.
                    String fileName = DownloadKeyUtils.key(locator.adInfo);
                    DownloadRequest.Builder requestBuilder = new DownloadRequest.Builder().addUrl(apkUrlInfo.url);
                    requestBuilder.fileName = fileName;
                    requestBuilder.directory = ApkFileLocator.downloadDir;
                    // The request is marked resumable with automatic retry.
                    requestBuilder.resumable = true;
                    requestBuilder.autoRetry = true;
                    String userAgent = UserAgentProvider.Holder.INSTANCE.userAgentFor(apkUrlInfo.url);
                    if (requestBuilder.headers == null) {
                        requestBuilder.headers = new HashMap<>();
                    }
                    // Headers map a name to a list of values, so the User-Agent is appended to
                    // that list rather than replacing it.
                    List<String> userAgents = requestBuilder.headers.get("User-Agent");
                    if (userAgents == null) {
                        userAgents = new ArrayList<>();
                        requestBuilder.headers.put("User-Agent", userAgents);
                    }
                    userAgents.add(userAgent);
                    if (requestBuilder.urls.isEmpty()) {
                        throw new IllegalArgumentException("At least one URL is required");
                    }
                    DownloadRequest request = new DownloadRequest(requestBuilder);
                    File dir = new File(ApkFileLocator.downloadDir);
                    // The download directory is created if it is missing, before the engine starts
                    // writing into it.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    DownloadEngine engine = DownloadEngine.getInstance(locator.context);
                    String currentId = locator.downloadId;
                    // Old job and runner entries under this id are dropped so that engine.start
                    // can register a fresh one under the same id.
                    engine.jobs.remove(currentId);
                    engine.runners.remove(currentId);
                    engine.start(currentId, request, dir);
                } else {
                    TapADLogger.e("APKDownload resume no validUrl");
                    // Nothing was restarted: the task fails, and a later request starts it afresh.
                    setState(downloadTask, DownloadState.FAILED);
                    return;
                }
            }
            // DOWNLOADING is set as soon as engine.start returns, without waiting for an engine
            // event.
            setState(downloadTask, DownloadState.DOWNLOADING);
        } else {
            // Without a locator that has a download id there is nothing to resume, so a full
            // start replaces the task.
            startDownload(downloadTask.adType, info, taskId);
        }
    }

    /**
     * 开始下载流程
     */
    public void startDownload(final AdType adType, final AdInfo info, final String taskId) {
        // 获取 Context
        Context ctx = context.get();
        // With no context, no task is created or changed, and any existing entry keeps its old
        // state.
        if (ctx == null) {
            TapADLogger.e("SimpleDownloadManager: Context is null, cannot start download");
            return;
        }

        // The new task replaces any existing entry for this id.
        final DownloadTask downloadTask = new DownloadTask(adType, info, taskId);
        tasks.put(taskId, downloadTask);
        // STARTING makes requestDownload ignore repeat requests while this start is running.
        setState(downloadTask, DownloadState.STARTING);

        try {
            // Building the locator, registering or starting can throw; the catch below turns any
            // exception into FAILED.
            downloadTask.locator = new ApkFileLocator(ctx, info);

            // 注册监听，监听下载进度和完成
            DownloadEventDispatcher.getInstance().listeners.remove(taskId);
            // Any handler left from an earlier attempt for this key is removed first, then
            // handleDownloadEvent is registered for it.
            DownloadEventDispatcher.getInstance().register(taskId,
                    event -> handleDownloadEvent(taskId, event));

            infoSource.track(taskId);

            // DOWNLOADING is set only if locator.start returns without throwing.
            downloadTask.locator.start();
            setState(downloadTask, DownloadState.DOWNLOADING);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("SimpleDownloadManager: Failed to start download for ").append(taskId)
                    .append(": "));
            setState(downloadTask, DownloadState.FAILED);
        }
    }

    /**
     * 设置状态并通知
     */
    public void setState(final DownloadTask task, DownloadState newState) {
        // The listener is notified only on a real change, so setting PAUSED on a task that is
        // already PAUSED is silent.
        DownloadState oldState = task.state;
        task.state = newState;

        if (oldState != newState) {
            notifyStateChange(task.taskId, oldState, newState);
        }
    }

    /**
     * 在主线程分发进度
     */
    public void notifyProgress(String taskId, int progress, long downloadedBytes, long totalBytes) {
        final DownloadListener currentListener = this.listener;
        if (currentListener != null) {
            // The callback runs later, on the main thread, with the progress value captured at
            // posting time.
            MainThread.post(() -> {
                try {
                    currentListener.onProgress(progress, taskId);
                } catch (Exception e) {
                    ErrorLogger.log(e, new StringBuilder("SimpleDownloadManager: Error in progress listener: "));
                }
            });
        }
    }

    /**
     * 在主线程分发状态变化
     */
    public void notifyStateChange(String taskId, DownloadState oldState, DownloadState newState) {
        final DownloadListener currentListener = this.listener;
        if (currentListener != null) {
            MainThread.post(() -> {
                try {
                    // oldState is not forwarded; the listener receives only the task id and the
                    // new state.
                    currentListener.onStateChange(taskId, newState);
                } catch (Exception e) {
                    ErrorLogger.log(e, new StringBuilder("SimpleDownloadManager: Error in state change listener: "));
                }
            });
        }
    }

    /**
     * 在工作线程请求下载
     */
    public void download(AdInfo info, AdType adType) {
        // The request is posted and the method returns at once; invalid ads are only logged on the
        // worker.
        WorkerHandler.getInstance().handler.post(() -> requestDownload(info, adType));
    }

    /**
     * 在工作线程取消下载
     */
    public void cancel(AdInfo info) {
        WorkerHandler.getInstance().handler.post(() -> cancelDownload(info));
    }

    /**
     * 在工作线程暂停下载
     */
    public void pause(AdInfo info) {
        WorkerHandler.getInstance().handler.post(() -> pauseDownload(info));
    }

    /**
     * 在工作线程恢复下载
     */
    public void resume(AdInfo info) {
        WorkerHandler.getInstance().handler.post(() -> resumeDownload(info));
    }
}
