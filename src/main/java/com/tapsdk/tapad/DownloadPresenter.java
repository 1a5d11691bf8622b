/*
 * Connects one DownloadManager with a list of DownloadView objects. UI events come in through
 * dispatchEvent and become start, cancel, pause, resume or install calls. The manager's listener,
 * set in initDownloadListener, sends progress and state back through dispatchProgress and
 * dispatchStateChange, and both drop any callback whose key differs from currentKey.
 * currentAdInfo, currentKey, pendingPackageName and the installed flag are shared state that
 * updateAdInfo keeps in step. Two bus subscriptions, one for app-installed events and one for
 * show-ad events, hold the presenter only weakly; a DestroyEvent cancels them and clears the views
 * and all per-ad state.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 协调 {@link DownloadManager} 与各个 {@link DownloadView}，分发下载相关的业务事件并回传状态。
 */
public final class DownloadPresenter {

    /** 当前挂载的 View 列表。 */
    public final ArrayList<DownloadView> views = new ArrayList<>();

    /** 当前正在处理下载任务的 AdInfo。 */
    public AdInfo currentAdInfo;
    /** 当前任务在 {@link DownloadManager} 中的唯一 key。 */
    public String currentKey;
    /** 下载基础设施。 */
    public final DownloadManager downloadManager;
    /**
     * 标记是否已确认“安装完成”状态。
     */
    public boolean installed = false;
    /**
     * 当前使用的上下文。
     */
    public WeakReference<Context> contextRef;

    /**
     * Handle returned by subscribeInstallEvents; DestroyEvent cancels it if still active and then
     * sets it to null.
     */
    public InstallEventBus.Subscription installSubscription;

    public InstallEventBus.Subscription showSubscription;

    /**
     * Package of the ad last passed to updateAdInfo. handleInstallResult can still match an
     * install reported for it after currentAdInfo has changed, and clears it once a match arrives.
     */
    public String pendingPackageName;

    /**
     * Source passed to the manager and the installer. It is null until the first startDownload
     * copies defaultSource into it, then stays fixed until a DestroyEvent clears it.
     */
    public AdType downloadSource;

    /**
     * The constructor replaces this with its adSource argument.
     */
    public AdType defaultSource = AdType.InterstitialAd;

    public DownloadPresenter() {
        throw null;
    }

    /**
     * contextRef is set first because updateAdInfo reads it to check the installed state. The
     * manager's listener and both subscriptions exist before the initial ad is applied.
     */
    public DownloadPresenter(Context context, DownloadView view, AdInfo adInfo, AdType adSource) {
        contextRef = new WeakReference<>(context);
        downloadManager = new DownloadManager(context);
        views.add(view);

        defaultSource = adSource;

        // Installed before any download can start, so the manager's callbacks reach
        // dispatchProgress and dispatchStateChange.
        initDownloadListener();
        subscribeShowEvents();
        subscribeInstallEvents();
        if (adInfo != null) {
            updateAdInfo(adInfo);
            notifyAdReady(adInfo);
        }
    }

    /**
     * 将业务事件（下载/暂停/安装等）分发到下载基础设施，并将 UI 状态回传给各个 View。
     */
    public void dispatchEvent(AppEvent event) {
        // Events are matched by type in this chain, and an event of any other type does nothing.
        if (event instanceof StartDownloadEvent) {
            startDownload((StartDownloadEvent) event);
        } else if (event instanceof DestroyEvent) {
            // Only subscriptions not yet cancelled are cancelled, and the fields are nulled, so a
            // second DestroyEvent does nothing more. With currentKey null afterwards, later
            // manager callbacks fail the key check and are dropped.
            if (showSubscription != null && !showSubscription.cancelled) {
                showSubscription.cancel();
            }
            showSubscription = null;
            if (installSubscription != null && !installSubscription.cancelled) {
                installSubscription.cancel();
            }
            installSubscription = null;
            views.clear();
            currentAdInfo = null;
            currentKey = null;
            contextRef = null;
            downloadSource = null;
            pendingPackageName = null;
        } else if (event instanceof InstallEvent) {
            // Install runs off the caller, in the background, because it touches files. The context
            // is taken now, so a DestroyEvent before the task runs does not lose the install.
            Context context = contextRef != null ? contextRef.get() : null;
            MainThread.execute(() -> installApk(event, context));
        } else if (event instanceof RestartEvent) {
            // The current task is cancelled before the new start. If the event's adInfo is null,
            // startDownload logs and returns, so the old task stays cancelled and nothing replaces
            // it.
            AdInfo adInfo = ((RestartEvent) event).adInfo;

            if (currentAdInfo != null) {
                downloadManager.cancel(currentAdInfo);
            }

            startDownload(new StartDownloadEvent(adInfo));
        } else if (event instanceof StopEvent) {
            // Stop, pause and resume all act on currentAdInfo and do nothing before any ad has
            // been set.
            if (currentAdInfo != null) {
                downloadManager.cancel(currentAdInfo);
            }

        } else if (event instanceof PauseEvent) {
            if (currentAdInfo != null) {
                downloadManager.pause(currentAdInfo);
            }

        } else if (event instanceof ResumeEvent) {
            if (currentAdInfo != null) {
                downloadManager.resume(currentAdInfo);
            }
        }
    }

    /**
     * Resolves an Activity from the captured context and gives up without one, then locates the
     * APK for the event's ad. Only an existing file makes that ad current and goes to
     * AdFileInstaller, using defaultSource when no download has set downloadSource yet.
     */
    private void installApk(AppEvent event, Context context) {
        InstallEvent installEvent = (InstallEvent) event;
        AdInfo installAdInfo = installEvent.adInfo;
        // This stored entry is removed before the activity check, so it is removed even when the
        // install gives up.
        PreferenceManager.getInstance().remove("uninstalled_ad_info", 2);
        Activity activity = ActivityExclusions.getActivity(context);
        if (activity == null) {
            return;
        }
        File file = ApkFileLocator.locate(activity, installAdInfo);
        if (file.exists()) {
            // The presenter's state is written on the main thread, where the events come in.
            MainThread.post(() -> updateAdInfo(installAdInfo));

            new AdFileInstaller(activity, file, installAdInfo, this.downloadSource != null ?
                    this.downloadSource : this.defaultSource).install();
        }
    }

    /**
     * Callbacks for a key other than the current one are dropped; for example, progress from a
     * task cancelled by a restart with a different ad never reaches the views.
     */
    public void dispatchProgress(final int progress, final String key) {
        if (!key.equals(currentKey)) {
            return;
        }
        notifyViews(view -> view.onProgress(progress));
    }

    /**
     * 更新当前托管的 {@link AdInfo}，同时同步安装完成标记。
     */
    public void updateAdInfo(AdInfo adInfo) {
        // The previous package is read before currentAdInfo is overwritten, because the installed
        // check below compares the two.
        String previousPackage = getPackageName(currentAdInfo);
        String nextPackage = getPackageName(adInfo);
        currentAdInfo = adInfo;
        // A null adInfo clears both the current ad and its key.
        currentKey = adInfo != null ? DownloadKeyUtils.key(adInfo) : null;
        pendingPackageName = nextPackage;

        // A true installed flag is kept without querying the system only when the new ad has the
        // same non-null package. Example: going from package "x" (installed) to another AdInfo
        // with "x" keeps true; switching to "y" re-queries, and gives false if the context is
        // gone.
        if (nextPackage != null && nextPackage.equals(previousPackage) && installed) {
            // installed 不变
        } else {
            Context context = contextRef != null ? contextRef.get() : null;
            String packageName = getPackageName(adInfo);
            installed = context != null && packageName != null
                    && AppInstallUtils.isInstalled(context, packageName);
        }
    }

    /**
     * Later notifyViews loops and notifyAdReady skip the removed view.
     */
    public void removeView(DownloadView view){
        views.remove(view);
    }

    public void handleInstallResult(AppInstalledEvent result) {
        // Null or empty package names are ignored, so an empty name can never match.
        if (result == null || result.packageName == null || result.packageName.length() == 0) {
            return;
        }
        String packageName = result.packageName;
        boolean matchesCurrent = packageName.equals(getPackageName(currentAdInfo));
        boolean matchesPending = packageName.equals(pendingPackageName);

        // A match on either the current package or the pending one marks the ad installed, clears
        // the pending name and tells every view it is ready to install.
        if (matchesCurrent || matchesPending) {
            installed = true;
            pendingPackageName = null;
            notifyViews(DownloadPresenter.DownloadView::onInstallReady);
        }
    }

    /**
     * Maps a manager state to one view callback. DOWNLOADING and IDLE have no callback here, and
     * states for a key that is not current are ignored.
     */
    public void dispatchStateChange(final String key, final DownloadManager.DownloadState state) {
        if (!key.equals(currentKey)) {
            return;
        }
        ViewNotifier action = null;
        // DOWNLOADING has no callback of its own: onProgress follows it.
        switch (state) {
            case STARTING:
                action = DownloadView::onDownloadPending;
                break;
            case PAUSED:
                action = DownloadView::onDownloadPaused;
                break;
            case COMPLETED:
                action = DownloadView::onDownloadCompleted;
                break;
            case FAILED:
                action = DownloadView::onDownloadFailed;
                break;
            case CANCELED:
                action = DownloadView::onDownloadCanceled;
                break;
            default:
                break;
        }
        if (action != null) {
            notifyViews(action);
        }
    }

    /**
     * Returns 0 when no ad is current or the manager has no task under the current key.
     */
    public int getDownloadProgress() {
        if (currentKey == null) {
            return 0;
        }
        // Progress is read straight from the manager's task map for the current key.
        DownloadTask task = downloadManager.tasks.get(currentKey);
        return task != null ? task.progress : 0;
    }

    public int getDownloadStatus() {
        if (currentKey == null) {
            // Status codes are 1 idle or unknown, 2 downloading, 3 paused, 4 finished and 5 failed.
            return 1;
        }
        DownloadTask task = downloadManager.tasks.get(currentKey);
        // A key with no task in the map is treated as IDLE, so it returns 1.
        DownloadManager.DownloadState state = task != null ? task.state : DownloadManager.DownloadState.IDLE;
        switch (state) {
            // STARTING counts as downloading; CANCELED and IDLE fall through to the default of 1.
            case STARTING:
            case DOWNLOADING:
                return 2;
            case PAUSED:
                return 3;
            case COMPLETED:
                return 4;
            case FAILED:
                return 5;
            default:
                return 1;
        }
    }

    /**
     * A true flag is returned as is. A false flag is checked again against the system on each
     * call, and the result is stored.
     */
    public boolean isInstalled() {
        if (installed) {
            return true;
        }
        AdInfo adInfo = currentAdInfo;
        Context context = contextRef != null ? contextRef.get() : null;
        String packageName = getPackageName(adInfo);
        installed = context != null && packageName != null && AppInstallUtils.isInstalled(context, packageName);

        return installed;
    }

    public void subscribeInstallEvents() {
        InstallEventObserver listener = new InstallEventObserver(this);

        // The handle is given to the observer only after registration, so it can cancel its own
        // subscription once the presenter has been collected. An event delivered before this line
        // finds no handle and cancels nothing.
        InstallEventBus.Subscription subs = InstallEventBus.registry.register(AppInstalledEvent.class, listener);
        listener.handle = new WeakReference<>(subs);
        installSubscription = subs;
    }

    public void subscribeShowEvents() {
        AdInfoEventObserver listener = new AdInfoEventObserver(this);

        // Same pattern as subscribeInstallEvents, but for show-ad events.
        InstallEventBus.Subscription subs = InstallEventBus.registry.register(ShowAdEvent.class, listener);
        listener.handle = new WeakReference<>(subs);
        showSubscription = subs;
    }

    public void notifyAdReady(AdInfo adInfo) {
        // The ad becomes current before the package check, so an ad without a package is still
        // tracked but raises no ready notice.
        updateAdInfo(adInfo);
        if (adInfo.appInfo == null || adInfo.appInfo.packageName == null) {
            return;
        }
        Context context = contextRef != null ? contextRef.get() : null;
        // Views are notified only while the context is alive and the ad's APK is downloaded, ready
        // to install.
        if (context == null || !DownloadedApkChecker.isReadyToInstall(context, adInfo)) {
            return;
        }
        // Only views that also implement AdReadyListener are told.
        for (DownloadView view : views) {
            if (view instanceof AdReadyListener) {
                ((AdReadyListener) view).onAdReady();
            }
        }
    }

    /**
     * Holds the presenter weakly, so the bus registration does not keep it alive, and passes
     * app-installed events on to handleInstallResult.
     */
    public static final class InstallEventObserver implements InstallEventBus.Listener {

        public final WeakReference<DownloadPresenter> presenter;
        public WeakReference<InstallEventBus.Handle> handle;

        public InstallEventObserver(DownloadPresenter presenter) {
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void onEvent(Object event) {
            // The cast relies on this observer being registered only for AppInstalledEvent.
            AppInstalledEvent installedEvent = (AppInstalledEvent) event;
            DownloadPresenter presenter = this.presenter.get();

            if (presenter == null) {
                InstallEventBus.Handle subscription = handle != null ? handle.get() : null;

                if (subscription != null && !subscription.isCancelled()) {
                    subscription.cancel();
                }
            } else {
                presenter.handleInstallResult(installedEvent);
            }
        }
    }

    /**
     * Restarts the download when a show-ad event carries an "ad_info" value whose trackId equals
     * the current ad's trackId: the current task is cancelled and a new one starts with the
     * event's AdInfo. A missing current ad, a null trackId or a different trackId does nothing.
     */
    public static final class AdInfoEventObserver implements InstallEventBus.Listener {

        public final WeakReference<DownloadPresenter> presenter;
        public WeakReference<InstallEventBus.Handle> handle;

        public AdInfoEventObserver(DownloadPresenter presenter) {
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void onEvent(Object event) {
            ShowAdEvent showAdEvent = (ShowAdEvent) event;
            final DownloadPresenter presenter = this.presenter.get();

            if (presenter == null) {
                InstallEventBus.Handle subscription = handle != null ? handle.get() : null;

                if (subscription != null && !subscription.isCancelled()) {
                    subscription.cancel();
                }
            } else {
                // Any exception here is swallowed, including a ClassCastException from a
                // non-AdInfo value under "ad_info".
                try {
                    final HashMap customParams = showAdEvent.params;

                    if (customParams != null && customParams.containsKey("ad_info")) {
                        AdInfo adInfo = (AdInfo) showAdEvent.params.get("ad_info");
                        AdInfo currentAdInfo = presenter.currentAdInfo;

                        if (currentAdInfo != null && adInfo != null) {
                            String currentTraceId = currentAdInfo.trackId;
                            String newTraceId = adInfo.trackId;

                            if (currentTraceId != null && currentTraceId.equals(newTraceId)) {
                                if (presenter.currentAdInfo != null){
                                    presenter.downloadManager.cancel(presenter.currentAdInfo);
                                }
                                presenter.startDownload(new StartDownloadEvent(adInfo));
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Steps run in order: validate, make the ad current (which refreshes installed), fix the
     * source, stop early if already installed, otherwise prepare the views, report start monitors
     * and hand the ad to the manager.
     */
    public void startDownload(StartDownloadEvent event) {
        AdInfo adInfo = event.adInfo;
        // An ad without appInfo is rejected before any state changes.
        if (adInfo == null || adInfo.appInfo == null) {
            TapADLogger.e("DownloadPresenter: Invalid AdInfo for download");
            return;
        }
        updateAdInfo(adInfo);

        // The first call decides the source, and later calls keep it.
        downloadSource = downloadSource != null ? downloadSource : defaultSource;

        // When the app is already installed, views get onInstallReady and no download or start
        // report happens.
        if (installed) {
            notifyViews(DownloadPresenter.DownloadView::onInstallReady);
            return;
        }

        for (DownloadView view : views) {
            if (view instanceof PrepareListener) {
                ((PrepareListener) view).onPrepare();
            }
        }

        MonitorReporter.trackEventsWithFilter(adInfo.downloadStartMonitorUrls, null, adInfo.getDownloadStartMonitorHeaderListWrapper());
        downloadManager.download(adInfo, downloadSource);
    }

    /**
     * Replaces any listener already on the manager. The anonymous class refers to this presenter
     * strongly.
     */
    public void initDownloadListener() {
        downloadManager.listener = new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(int progress, String taskId) {
                dispatchProgress(progress, taskId);
            }

            @Override
            public void onStateChange(String taskId, DownloadManager.DownloadState state) {
                dispatchStateChange(taskId, state);
            }
        };
    }

    /**
     * Treats an empty package name the same as a missing one, so package comparisons elsewhere
     * never match on "".
     */
    public static String getPackageName(AdInfo adInfo) {
        if (adInfo != null && adInfo.appInfo != null &&
                adInfo.appInfo.packageName != null && adInfo.appInfo.packageName.length() != 0) {
            return adInfo.appInfo.packageName;
        }
        return null;
    }

    /**
     * Null views are skipped. An Exception from one view is logged and the loop goes on to the
     * next view.
     */
    public void notifyViews(ViewNotifier action) {
        for (DownloadView view : views) {
            if (view != null) {
                try {
                    action.notifyListener(view);
                } catch (Exception e) {
                    ErrorLogger.log(e, new StringBuilder("DownloadPresenter: Error notifying view: "));
                }
            }
        }
    }

    /**
     * Optional extension that startDownload checks with instanceof before a download begins.
     */
    public interface PrepareListener extends DownloadPresenter.DownloadView {
        void onPrepare();
    }

    /**
     * Optional extension that notifyAdReady checks with instanceof once the ad's APK is ready to
     * install.
     */
    public interface AdReadyListener extends DownloadPresenter.DownloadView {
        void onAdReady();
    }

    /**
     * Callbacks come from dispatchStateChange, dispatchProgress and handleInstallResult.
     * startDownload also sends onInstallReady when the app is already installed.
     */
    public interface DownloadView {
        void onDownloadPaused();

        void onDownloadPending();

        void onDownloadCompleted();

        void onDownloadCanceled();

        void onDownloadFailed();

        void onInstallReady();

        void onProgress(int progress);
    }

    /**
     * 开始下载的Event
     */
    public static final class StartDownloadEvent extends AppEvent {

        public final AdInfo adInfo;

        public StartDownloadEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * 停止下载的Event
     */
    public static final class StopEvent extends AppEvent {
    }

    /**
     * 暂停下载的Event
     */
    public static final class PauseEvent extends AppEvent {
    }

    /**
     * 恢复下载的Event
     */
    public static final class ResumeEvent extends AppEvent {
    }

    public static final class InstallEvent extends AppEvent {
        /**
         * The ad to install, which may differ from currentAdInfo. It becomes current only if its
         * APK file exists.
         */
        public final AdInfo adInfo;

        public InstallEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    public static final class RestartEvent extends AppEvent {
        /**
         * The ad to download after the current task is cancelled.
         */
        public final AdInfo adInfo;

        public RestartEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    @FunctionalInterface
    public interface ViewNotifier {
        void notifyListener(DownloadView view);
    }
}
