/*
 * Watches whether the Android app is in front or behind and reports each switch as a tracked
 * event, along with network changes, screen changes and package installs. init registers this
 * object for activity lifecycle callbacks, a connectivity callback and a screen broadcast
 * receiver, then runs checkAppState once. Later lifecycle, screen and network signals lead into
 * checkAppState or onNetworkChanged. checkAppState reads process importance, falls back to
 * reflection, and passes the result to setForeground, which acts only on a real change by emitting
 * app_foreground or calling trackBackground. Reason fields and the deeplink context are set ahead
 * of time and consumed and reset by those events.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.log.TapADLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle environment tracker for app_foreground and app_background events.
 *
 * Also tracks deeplink context for deeplink_background events, network state
 * changes, screen state changes and package install broadcasts.
 */
public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    // ─── App Foreground/Background State | 应用前后台状态 ─────────────────

    public final AtomicBoolean foreground = new AtomicBoolean(false);
    /**
     * Millisecond time of the last trackBackground call; while it is 0, setForeground reports
     * background_duration 0, which yields launch_type "first".
     */
    public long backgroundStartTime = 0;
    /**
     * Set on each switch to foreground in setForeground; while it is 0, trackBackground reports
     * foreground_duration 0.
     */
    public long foregroundStartTime = 0;
    /**
     * Shared by onActivityStarted, onActivityResumed and onActivityPaused, so a check run from any
     * one of them suppresses checks from the others for the next 200 ms.
     */
    public long lastLifecycleCheckTime = 0;  // Debounce: last check timestamp
    /**
     * Assigned only in onActivityStarted and kept until the next start; both app_foreground and
     * app_background report it as last_activity.
     */
    public String lastActivityName = "unknown";  // Activity being started
    /**
     * Weak so a finished activity can still be collected. onActivityStarted and onActivityResumed
     * replace it, and onActivityDestroyed clears it only for the same instance; getActivityType
     * reads it for context_activity_type.
     */
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);  // Track current activity

    // ─── Network State Tracking | 网络状态跟踪 ────────────────────────────

    public ConnectivityManager connectivityManager;
    /**
     * Registered in init; each of its callbacks only posts onNetworkChanged to the main thread.
     */
    public NetworkStateCallback networkStateCallback;
    /**
     * Holds the raw code from NetworkUtils.getNetworkType, not the mapped name; onNetworkChanged
     * compares new codes against it and overwrites it after a change.
     */
    public String networkType = "unknown";  // Last known network type

    // ─── Screen State Tracking | 屏幕状态跟踪 ──────────────────────────────

    public ScreenStateReceiver screenStateReceiver;
    /**
     * Read by the next app_foreground and reset to "user_action" right after. onActivityCreated
     * may set "notification" or "deep_link", and the screen receiver may set "screen_on".
     */
    public String resumeReason = "user_action";
    /**
     * Read by trackBackground and reset to "user_action" afterwards; onActivityStopped may set
     * "config_change" and a screen-off may set "screen_off".
     */
    public String backgroundReason = "user_action";
    /**
     * True from ACTION_SCREEN_OFF until ACTION_SCREEN_ON; while it is true, trackBackground forces
     * backgroundReason to "screen_off".
     */
    public boolean screenOff = false;  // Track screen state to detect user_action vs screen_off
    /**
     * Decides whether the next ACTION_SCREEN_ON labels the resume "screen_on".
     */
    public boolean screenOffInForeground = false;  // The screen went off with the app in front

    // Handler for delayed background check
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one background check is pending: scheduleBackgroundCheck replaces it, and activity
     * start or resume removes it, so quick activity switches report no background.
     */
    public Runnable pendingBackgroundTask;  // Track pending check to cancel if Activity resumes

    /**
     * The compareAndSet in init lets only the first caller through, even when callers race on
     * different threads.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Stays null if init received a non-Application context. In that case checkAppState skips its
     * first method and isAppInForeground returns false, so the app is never seen as foreground.
     */
    public Application application;

    // ─── Package Install Tracking | 安装监听 ─────────────────────────────

    public PackageInstallReceiver packageInstallReceiver;
    /**
     * Kept so that a repeated registration, or the timeout itself, can remove the pending
     * unregister task before a new one is posted.
     */
    public Runnable packageReceiverTimeoutTask;

    // ─── App State Listeners | 应用状态监听器 ────────────────────────────

    /**
     * 应用状态变化监听器
     */
    public interface AppStateListener {
        /** 应用变为前台时调用 | Called when app goes to foreground */
        void onAppForeground();
        /** 应用变为后台时调用 | Called when app goes to background */
        void onAppBackground();
    }

    /**
     * Copy-on-write lets listeners be added or removed while setForeground or trackBackground
     * iterate; each loop sees a snapshot of the list.
     */
    public final CopyOnWriteArrayList<AppStateListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    public static volatile AppLifecycleTracker instance;


    /**
     * Get current activity type string.
     *
     * @param activity Current activity
     * @return Activity type or null
     */
    public static String getActivityType(Activity activity) {
        if (activity == null) {
            return null;
        }
        // Simple heuristic based on activity class name
        String className = activity.getClass().getName();
        // Tests substrings in this order, so the first match wins. For example,
        // "com.x.RewardVideoActivity" gives "reward", a name with both "Splash" and "Reward" gives
        // "splash", and "MainActivity" gives "normal".
        if (className.contains("Splash")) {
            return "splash";
        } else if (className.contains("Reward")) {
            return "reward";
        } else if (className.contains("Interstitial")) {
            return "interstitial";
        } else if (className.contains("Feed")) {
            return "feed";
        } else if (className.contains("Banner")) {
            return "banner";
        } else if (className.contains("Browser")) {
            return "browser";
        }
        return "normal";
    }

    /**
     * Map a network type code to its reported name.
     *
     * @param networkType Network type code
     * @return Network name
     */
    public static String mapNetworkType(String networkType) {
        // Turns a raw code into the reported name, for example "2" into "wifi" and "4" into "4g".
        // Any code not listed, including the initial "unknown", maps to "mobile".
        switch (networkType) {
            case "0":
                return "none";
            case "2":
                return "wifi";
            case "3":
                return "3g";
            case "4":
                return "4g";
            case "5":
                return "5g";
            default:
                return "mobile";
        }
    }

    /**
     * Unregister the package install receiver once its timeout has elapsed.
     *
     * @param timeoutSeconds Timeout the task was scheduled with
     */
    private void onPackageReceiverTimeout(int timeoutSeconds) {
        // Runs from the delayed task. The compareAndSet from true to false lets only one caller
        // unregister and allows registerPackageInstallReceiver to register afresh later.
        Context context = AppContextHolder.context;
        if (context != null && packageReceiverRegistered.compareAndSet(true, false)) {
            Runnable timeoutTask = packageReceiverTimeoutTask;
            if (timeoutTask != null) {
                // Removes the pending task as well, in case this runs before the scheduled task
                // does.
                mainHandler.removeCallbacks(timeoutTask);
                packageReceiverTimeoutTask = null;
            }
            // If unregisterReceiver throws, the error is logged and the registered flag stays
            // false.
            try {
                PackageInstallReceiver receiver = packageInstallReceiver;
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                    packageInstallReceiver = null;
                }
            } catch (Exception e) {
                TapADLogger.e("LifecycleEnvTracker: Error unregistering package install receiver", e);
            }
        }
    }

    /**
     * Get singleton instance.
     *
     * @return AppLifecycleTracker instance
     */
    public static AppLifecycleTracker getInstance() {
        // The unsynchronized read is the fast path; the second check inside the lock stops two
        // threads from each creating an instance.
        if (instance == null) {
            synchronized (AppLifecycleTracker.class) {
                if (instance == null) {
                    instance = new AppLifecycleTracker();
                }
            }
        }
        return instance;
    }


    /**
     * Handle network state change.
     */
    private void onNetworkChanged() {
        // Runs on the main thread, posted by scheduleNetworkCheck; it does nothing when no
        // application context has been stored.
        Context context = AppContextHolder.context;
        if (context == null) {
            return;
        }

        String newNetworkType = NetworkUtils.getNetworkType(context);
        // Only a change in the raw code triggers work, so repeated callbacks for the same network,
        // such as capability updates, are ignored.
        if (!newNetworkType.equals(networkType)) {
            String fromNetwork = networkType;

            // Notify callbacks waiting for a Wi-Fi connection
            WifiCallbackRegistry registry = WifiCallbackRegistry.getInstance();
            // Wi-Fi waiters are one-shot. They are handled only while Wi-Fi reports connected, and
            // each reference is removed after it is visited, whether its callback ran or its
            // target was already collected.
            if (!registry.callbacks.isEmpty()) {
                NetworkInfo wifiInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    Iterator<WeakReference<WifiCallbackRegistry.Callback>> iterator = registry.callbacks.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<WifiCallbackRegistry.Callback> reference = iterator.next();
                        WifiCallbackRegistry.Callback callback = reference.get();
                        if (callback != null) {
                            // A throwing callback is swallowed so the remaining callbacks still
                            // run and are removed.
                            try {
                                callback.onWifiConnected();
                            } catch (Throwable ignored) {
                            }
                        }
                        registry.callbacks.remove(reference);
                    }
                }
            }

            // Determine network quality (simplified)
            String networkQuality;
            // Quality follows the new code: "2" and "5" give excellent, "4" good, "3" fair and "0"
            // none; any other code gives unknown.
            switch (newNetworkType) {
                case "2":
                    networkQuality = "excellent";
                    break;
                case "5":
                    networkQuality = "excellent";
                    break;
                case "4":
                    networkQuality = "good";
                    break;
                case "3":
                    networkQuality = "fair";
                    break;
                case "0":
                    networkQuality = "none";
                    break;
                default:
                    networkQuality = "unknown";
            }

            // Track network_state_change event - ONLY network events

                EventTracker tracker = EventTracker.getInstance();
                // Both ends are mapped by mapNetworkType. For example, a switch from "2" to "4"
                // reports from_network "wifi", to_network "4g" and network_quality "good".
                String fromNet = mapNetworkType(fromNetwork);
                String toNet = mapNetworkType(newNetworkType);
                if (tracker.enabled) {
                    try {
                        tracker.track("fc3b8111", new EventBuilder()
                                .requestId(null)
                                .trackId(null)
                                .param(fromNet, "from_network")
                                .param(toNet, "to_network")
                                .param(networkQuality, "network_quality")
                                .extras(null)
                                .build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking network_state_change", e);
                    }
                }
            // Updated even when tracking is disabled or throws, so the same change is not reported
            // again on the next callback.
            networkType = newNetworkType;
        }
    }

    /**
     * Recheck app state after delay (for config changes and process death).
     */
    private void recheckAppState() {
        // Called by the delayed task from scheduleBackgroundCheck, 700 ms after an activity stops,
        // unless another activity starts or resumes first.
        checkAppState();
    }

    /**
     * With trackId, deeplinkUrl, activityName and deeplinkTimestamp, this forms the deeplink
     * context. trackBackground reads it to send deeplink_background, and each switch to foreground
     * clears it.
     */
    public volatile String requestId;
    public volatile String trackId;
    public volatile String deeplinkUrl;
    // Context where the deep link was opened (for deeplink_background events)
    public volatile String activityName;
    /**
     * The value 0 means there is no active context; deeplink_background needs both a non-null
     * trackId and a nonzero timestamp.
     */
    public volatile long deeplinkTimestamp;      // When the deeplink was opened

    /**
     * Initialize the lifecycle tracker.
     *
     * @param context Application context
     */
    public final void init(Context context) {
        // The flag is set before any registration, so a later call returns at once even if some
        // registration below failed.
        if (!initialized.compareAndSet(false, true)) {
            return; // Already initialized
        }

        // Lifecycle callbacks are registered only when the application context is an Application;
        // otherwise application stays null.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            this.application = (Application) appContext;
            this.application.registerActivityLifecycleCallbacks(this);
        }

        // Initialize network monitoring
        try {
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Seeds the current code so the first callback compares against the real network
                // rather than "unknown".
                networkType = NetworkUtils.getNetworkType(appContext);
                networkStateCallback = new NetworkStateCallback();
                // Requests only the internet capability, so callbacks fire for any
                // internet-capable network coming, changing or going.
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                connectivityManager.registerNetworkCallback(networkRequest, networkStateCallback);
            }
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error initializing network monitoring", e);
        }

        // Initialize screen state monitoring
        try {
            // The receiver writes screenOff, the reason fields and the foreground state, which are
            // shared with the lifecycle callbacks.
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // From API 33 the receiver must be registered with an export flag; NOT_EXPORTED limits
            // delivery to broadcasts the system or this app sends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: receiver flag is required
                appContext.registerReceiver(screenStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(screenStateReceiver, filter);
            }
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error initializing app state receiver", e);
        }

        // Determine current app state immediately
        checkAppState();
        // Reads ActivityThread's private mActivities map to find an activity that was already
        // resumed before the callbacks were registered. The first unpaused, non-excluded record
        // wins, and any reflection failure leaves currentActivity empty.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            if (activityThread != null) {
                Field mActivitiesField = activityThreadClass.getDeclaredField("mActivities");
                mActivitiesField.setAccessible(true);
                Object mActivities = mActivitiesField.get(activityThread);
                if (mActivities instanceof Map) {
                    for (Object record : ((Map<?, ?>) mActivities).values()) {
                        Class<?> recordClass = record.getClass();
                        // A record that lacks the field throws, and the outer catch then ends the
                        // whole scan.
                        Field pausedField = recordClass.getDeclaredField("paused");
                        pausedField.setAccessible(true);
                        boolean paused = pausedField.getBoolean(record);
                        if (!paused) {
                            Field activityField = recordClass.getDeclaredField("activity");
                            activityField.setAccessible(true);
                            Activity activity = (Activity) activityField.get(record);
                            if (activity != null && !ActivityExclusions.isExcluded(activity)) {
                                currentActivity = new WeakReference<>(activity);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 反射获取当前活动失败时，使用默认值
        }
    }

    /**
     * Update foreground state and track lifecycle events.
     * 更新前后台状态并追踪生命周期事件。
     *
     * <p><b>事件触发条件 | Event Trigger Conditions:</b></p>
     * <ul>
     *   <li>{@code app_foreground} 事件：当应用从后台切换到前台时触发</li>
     *   <li>{@code app_foreground} event: Triggered when app transitions from background to foreground</li>
     *   <li>{@code app_background} 事件：当应用从前台切换到后台时触发</li>
     *   <li>{@code app_background} event: Triggered when app transitions from foreground to background</li>
     * </ul>
     *
     * <p><b>重要 | Important:</b> 只有跨越前后台边界才会触发</p>
     * <ul>
     *   <li>Only crossing the foreground/background boundary triggers events</li>
     * </ul>
     *
     * @param isForeground true 表示应用在前台，false 表示在后台 | true if foreground, false if background
     */
    public final synchronized void setForeground(boolean isForeground) {
        // Synchronized because both the screen receiver and the lifecycle callbacks call it.
        // Returning when the state is unchanged makes repeated calls with the same value no-ops.
        boolean oldForeground = foreground.get();

        // Only process if state actually changed
        if (oldForeground == isForeground) {
            // No state change - event already handled
            return;
        }

        long now = System.currentTimeMillis();
        // Stored before events are sent, so listeners and trackers reading foreground already see
        // the new state.
        foreground.set(isForeground);

        if (isForeground) {
            // Just came to foreground - track app_foreground event
            long backgroundDuration = 0;
            if (backgroundStartTime > 0) {
                backgroundDuration = now - backgroundStartTime;
            }

            foregroundStartTime = now;

            HashMap<String, Object> extra = new HashMap<>();
            extra.put("background_duration", backgroundDuration);
            extra.put("resume_reason", resumeReason);
            extra.put("last_activity", lastActivityName);
            // Worked from the background duration: 0 gives "first", under 3000 ms "hot", under
            // 30000 ms "warm", otherwise "cold". For example, 12,000 ms gives "warm".
            String launchType = backgroundDuration == 0 ? "first" :
                    backgroundDuration < 3000 ? "hot" :
                    backgroundDuration < 30000 ? "warm" : "cold";
            extra.put("launch_type", launchType);
            // Network type at foreground moment (network_switch detection)
            String networkType = NetworkUtils.getNetworkType(AppContextHolder.context);
            extra.put("network_type", networkType);

            // Activity context for context-aware device info
            String activityType = getActivityType(currentActivity.get());
            // The type is added only for recognised ad or browser screens; "normal" and missing
            // activities are left out.
            if (activityType != null && !"normal".equals(activityType)) {
                extra.put("context_activity_type", activityType);
            }

                EventTracker tracker = EventTracker.getInstance();
                if (tracker.enabled) {
                    try {
                        tracker.track("55a6e66f", new EventBuilder()
                                .requestId(null)
                                .trackId(null)
                                .param(backgroundDuration, "background_duration")
                                .param(resumeReason, "resume_reason")
                                .extras(extra)
                                .build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking app_foreground", e);
                    }
                }

            // Reset trigger reason
            resumeReason = "user_action";

            // Notify listeners
            for (AppStateListener listener : listeners) {
                // Each listener call is guarded so one failing listener neither stops the others
                // nor leaves the deeplink context uncleared.
                try {
                    listener.onAppForeground();
                } catch (Exception e) {
                    TapADLogger.e("LifecycleEnvTracker: AppStateListener.onAppForeground error", e);
                }
            }

            // 清理 deeplink 上下文（每次 app_foreground 后）
            requestId = null;
            // This runs under the setForeground lock, the same monitor trackBackground takes for
            // its deeplink block. The deeplink context therefore lasts at most until the next
            // return to foreground.
            trackId = null;
            deeplinkUrl = null;
            activityName = null;
            deeplinkTimestamp = 0;
        } else {
            // Just went to background
            trackBackground();
        }
    }

    /**
     * Track app_background and deeplink_background events and notify listeners.
     */
    public final void trackBackground() {
        // Performs no state check of its own, so each direct call records a background start and
        // sends app_background if tracking is enabled.
        long now = System.currentTimeMillis();
        long foregroundDuration = 0;
        if (foregroundStartTime > 0) {
            foregroundDuration = now - foregroundStartTime;
        }

        // Recorded before any tracking so the next app_foreground can compute background_duration
        // from it.
        backgroundStartTime = now;

        // Screen off overrides the background reason
        if (screenOff) {
            backgroundReason = "screen_off";
        }

        HashMap<String, Object> extra = new HashMap<>();
        extra.put("foreground_duration", foregroundDuration);
        extra.put("background_reason", backgroundReason);
        extra.put("last_activity", lastActivityName);
        // Memory level at background moment
        String memoryLevel = "normal";
        // If AppContextHolder.context is null, the resulting exception is caught and the level
        // stays "normal".
        try {
            ActivityManager am = (ActivityManager)
                    AppContextHolder.context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Integer percent of free memory. For example, 1.5 GB free of 8 GB gives 18, so
                // "low"; 3 GB gives 37, so "normal"; 5 GB gives 62, so "high". The system
                // lowMemory flag alone also gives "low".
                if (mi.lowMemory || mi.availMem * 100 / mi.totalMem < 20) {
                    memoryLevel = "low";
                } else if (mi.availMem * 100 / mi.totalMem < 50) {
                    memoryLevel = "normal";
                } else {
                    memoryLevel = "high";
                }
            }
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error getting memory level", e);
        }
        extra.put("memory_level", memoryLevel);

        // Activity context
        String activityType = getActivityType(currentActivity.get());
        if (activityType != null && !"normal".equals(activityType)) {
            extra.put("context_activity_type", activityType);
        }

            EventTracker tracker = EventTracker.getInstance();
            if (tracker.enabled) {
                try {
                    tracker.track("757da107", new EventBuilder()
                            .requestId(null)
                            .trackId(null)
                            .param(foregroundDuration, "foreground_duration")
                            .param(backgroundReason, "background_reason")
                            .extras(extra)
                            .build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking app_background", e);
                }
            }

        // Reset trigger reason for next foreground
        backgroundReason = "user_action";

            // Locks the same monitor as setForeground and copies the fields to locals, so the
            // event and the clearing act on one consistent context.
            synchronized (this) {
                String deeplinkReqId = requestId;
                String deeplinkTrkId = trackId;
                String deeplinkUrl = AppLifecycleTracker.this.deeplinkUrl;
                String deeplinkActivity = AppLifecycleTracker.this.activityName;
                // The event needs trackId and a nonzero timestamp; requestId, url and activity
                // name may be null and are sent as they are.
                long deeplinkTime = deeplinkTimestamp;

                // deeplink_background - only if we have active deeplink context and it hasn't been cleared yet
                if (deeplinkTrkId != null && deeplinkTime != 0) {

                        EventTracker deeplinkTracker = EventTracker.getInstance();
                        if (deeplinkTracker.enabled) {
                            try {
                                deeplinkTracker.track("c4db2e87", new EventBuilder()
                                        .param(deeplinkReqId, "request_id")
                                        .param(deeplinkTrkId, "track_id")
                                        .param(deeplinkUrl, "deeplink_url")
                                        .param(deeplinkActivity, "activity_name")
                                        .extras(null)
                                        .build());
                            } catch (Exception e) {
                                TapADLogger.e("ObservabilityManager: Error tracking deeplink_background", e);
                            }
                        }

                    // 清理 deeplink 上下文
                    requestId = null;
                    // Cleared only when the event condition held, so each deeplink context yields
                    // at most one deeplink_background.
                    trackId = null;
                    AppLifecycleTracker.this.deeplinkUrl = null;
                    activityName = null;
                    deeplinkTimestamp = 0;
                }
            }

        // Notify listeners
        for (AppStateListener listener : listeners) {
            // Listeners run last, after the events are sent and the deeplink context is cleared.
            try {
                listener.onAppBackground();
            } catch (Exception e) {
                TapADLogger.e("LifecycleEnvTracker: AppStateListener.onAppBackground error", e);
            }
        }
    }

    /**
     * Returns true only if one of two reflective checks reports the package in front; a null
     * application or any failure yields false.
     */
    public final boolean isAppInForeground() {
        if (application == null) return false;
        // Method 1: ActivityManager.getRunningAppProcesses (API 1)
        try {
            ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;

            String packageName = application.getPackageName();

            // 方法1 — ActivityManager.getRunningAppProcesses via reflection
            try {
                // The first check reads processName, importance and pkgList by reflection. An
                // entry counts as this app if processName equals the package or pkgList contains
                // it, and it must have exactly IMPORTANCE_FOREGROUND; a failing entry is skipped.
                Method getRunningAppProcessesMethod = am.getClass().getMethod("getRunningAppProcesses");
                Object runningProcesses = getRunningAppProcessesMethod.invoke(am);
                if (runningProcesses instanceof List) {
                    for (Object processInfo : (List<?>) runningProcesses) {
                        try {
                            Class<?> procInfoClass = processInfo.getClass();
                            Field processNameField = procInfoClass.getDeclaredField("processName");
                            Field importanceField = procInfoClass.getDeclaredField("importance");
                            Field pkgListField = procInfoClass.getDeclaredField("pkgList");
                            processNameField.setAccessible(true);
                            importanceField.setAccessible(true);
                            pkgListField.setAccessible(true);

                            String processName = (String) processNameField.get(processInfo);
                            int importance = (Integer) importanceField.get(processInfo);
                            String[] pkgList = (String[]) pkgListField.get(processInfo);

                            boolean isSelf = packageName.equals(processName);
                            if (!isSelf && pkgList != null) {
                                for (String pkg : pkgList) {
                                    if (packageName.equals(pkg)) {
                                        isSelf = true;
                                        break;
                                    }
                                }
                            }
                            if (isSelf && importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                return true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }

            // 方法2 — ActivityManager.isAppForeground via reflection (API 23+)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
            // The second check runs only from API 23. It looks up a hidden isAppForeground(String)
            // on the runtime class; lookup failure or a null result gives false.
            try {
                Method isForegroundMethod = am.getClass().getDeclaredMethod("isAppForeground", String.class);
                isForegroundMethod.setAccessible(true);
                Boolean result = (Boolean) isForegroundMethod.invoke(am, packageName);
                if (result != null) {
                    return result;
                }
            } catch (Exception e2) {
            }

            return false;
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: checkAppStateByReflection error", e);
            return false;
        }
    }

    /**
     * Schedule network state check on main thread.
     */
    public final void scheduleNetworkCheck() {
        // Posts instead of calling directly, so onNetworkChanged always runs on the main thread in
        // order with lifecycle work, while the network callbacks may arrive on another thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onNetworkChanged();
            }
        });
    }

    /**
     * 检测应用前后台状态 | Detect app foreground/background state
     *
     * <p>方法：使用 ActivityManager.getRunningAppProcesses()
     * Method: Use ActivityManager.getRunningAppProcesses()
     *
     * <p>严格检测条件：
     * Strict detection conditions:
     * <ul>
     *   <li>PID 匹配 | PID match</li>
     *   <li>IMPORTANCE_FOREGROUND = 100（严格要求 | strict requirement）</li>
     * </ul>
     *
     * <p>未检测到前台时使用反射方式兜底 | Falls back to reflection if not detected as foreground
     */
    public final void checkAppState() {
        // Unless an exception escapes, this always ends with a setForeground call; that call does
        // nothing when the state has not changed.
        try {
            Context context = application;
            boolean inForeground = false;

            // Method 1: 使用 ActivityManager.getRunningAppProcesses()
            if (context != null) {
                try {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        // Matches this process by pid, whereas isAppInForeground matches by
                        // package name and so can also count other processes of the same package.
                        int pid = android.os.Process.myPid();

                        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                        if (processes != null) {
                            // 严格检测：importance == IMPORTANCE_FOREGROUND + PID 匹配
                            for (ActivityManager.RunningAppProcessInfo p : processes) {
                                // Only exactly IMPORTANCE_FOREGROUND counts; visible or service
                                // importance is treated as not in front.
                                if (p.pid == pid && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    inForeground = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    TapADLogger.e("LifecycleEnvTracker: checkAppStateByActivityManager error", e);
                }
            }

            // Fallback: if method 1 didn't detect foreground, use reflection fallback
            if (!inForeground) {
                // The fallback runs only when the first method found nothing, so a true from the
                // first method is final.
                inForeground = isAppInForeground();
            }

            // Update state and track events
            setForeground(inForeground);

        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error detecting app state", e);
        }
    }

    /**
     * Register the package install receiver, or restart its timeout if already registered.
     */
    public final void registerPackageInstallReceiver() {
        // Needs the stored application context and the remote switch, which defaults to true when
        // unset.
        Context context = AppContextHolder.context;
        if (context == null) {
            return;
        }
        if (!(Boolean) RemoteConfig.get("enable_package_install_receiver", Boolean.class, true)) {
            return;
        }
        // The compareAndSet ensures only one registration. A later call only cancels the pending
        // timeout and starts a fresh one, extending the listening window.
        if (!packageReceiverRegistered.compareAndSet(false, true)) {
            // Already registered: restart the timeout
            Runnable timeoutTask = packageReceiverTimeoutTask;
            if (timeoutTask != null) {
                mainHandler.removeCallbacks(timeoutTask);
            }
            // Posts a new task and overwrites packageReceiverTimeoutTask, so only the latest
            // timeout stays pending.
            schedulePackageReceiverTimeout();
            return;
        }
        try {
            packageInstallReceiver = new PackageInstallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(packageInstallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(packageInstallReceiver, filter);
            }
            schedulePackageReceiverTimeout();
        } catch (Exception e) {
            // Resets the flag after a failed registration so the next call can try again.
            packageReceiverRegistered.set(false);
            TapADLogger.e("LifecycleEnvTracker: Error registering package install receiver", e);
        }
    }

    // ─── Activity Lifecycle Callbacks | Activity 生命周期回调 ───────────────

    /**
     * Detect the resume reason from the launching Intent:
     * notification extras or a data URI (deep link).
     */
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs for each activity created, including ones opened while the app is already in front;
        // the reason is consumed only at the next app_foreground. Notification extras take
        // precedence over a data URI that has a scheme.
        Intent intent = activity.getIntent();
        if (intent != null) {
            if (intent.hasExtra("notification_id") || intent.hasExtra("from_notification")) {
                // Notification tap
                resumeReason = "notification";
            } else {
                // Check for data URI (deep link)
                Uri data = intent.getData();
                if (data != null && data.getScheme() != null) {
                    resumeReason = "deep_link";
                }
            }
        }
    }

    /**
     * Tracks the starting activity, cancels any pending background check and re-checks the state
     * within the shared 200 ms debounce.
     */
    @Override
    public final void onActivityStarted(Activity activity) {
        // Track current activity name
        lastActivityName = (activity == null) ? "unknown" : activity.getClass().getName();

        // Track current activity for context-aware device info
        currentActivity = new WeakReference<>(activity);

        // Cancel any pending background check - Activity is moving presumably
        if (pendingBackgroundTask != null) {
            mainHandler.removeCallbacks(pendingBackgroundTask);
            pendingBackgroundTask = null;
        }

        // Debounce: skip expensive checkAppState() if called within 200ms
        long now = System.currentTimeMillis();
        // Debounce example: a start at t=1000 runs the check, a resume at t=1050 skips it, and a
        // pause at t=1300 runs it again.
        if (now - lastLifecycleCheckTime >= 200) {
            lastLifecycleCheckTime = now;
            checkAppState();
        }
    }

    /**
     * Like onActivityStarted, but it also sends an activity_lifecycle event with state "resumed"
     * on each resume, whether or not the debounce skipped the check.
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        // Track current activity for context-aware device info
        currentActivity = new WeakReference<>(activity);

        // Cancel any pending background check - Activity is definitely visible now
        if (pendingBackgroundTask != null) {
            mainHandler.removeCallbacks(pendingBackgroundTask);
            pendingBackgroundTask = null;
        }

        // Debounce: skip expensive checkAppState() if called within 200ms
        long now = System.currentTimeMillis();
        if (now - lastLifecycleCheckTime >= 200) {
            lastLifecycleCheckTime = now;
        checkAppState();
        }

        // Track activity_lifecycle event
        String activityName = (activity == null) ? "unknown" : activity.getClass().getName();
        // getActivityType returns null only for a null activity, in which case the name is
        // "unknown".
        String activityType = getActivityType(activity);
                EventTracker tracker = EventTracker.getInstance();
                if (tracker.enabled) {
                    try {
                        tracker.track("f745a67f", new EventBuilder()
                                .requestId(null)
                                .trackId(null)
                                .param("resumed", "lifecycle_state")
                                .param(activityName, "activity_name")
                                .param(activityType, "activity_type")
                                .extras(null)
                                .build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking activity_lifecycle", e);
                    }
                }
    }

    /**
     * Only re-checks the state and reports "paused"; it does not schedule the delayed background
     * check, which is left to onActivityStopped.
     */
    @Override
    public final void onActivityPaused(Activity activity) {
        // Debounce: skip expensive checkAppState() if called within 200ms
        long now = System.currentTimeMillis();
        if (now - lastLifecycleCheckTime >= 200) {
            lastLifecycleCheckTime = now;
            checkAppState();
        }

        // Track activity_lifecycle event
        String activityName = (activity == null) ? "unknown" : activity.getClass().getName();
        String activityType = getActivityType(activity);
                EventTracker tracker = EventTracker.getInstance();
                if (tracker.enabled) {
                    try {
                        tracker.track("f745a67f", new EventBuilder()
                                .requestId(null)
                                .trackId(null)
                                .param("paused", "lifecycle_state")
                                .param(activityName, "activity_name")
                                .param(activityType, "activity_type")
                                .extras(null)
                                .build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking activity_lifecycle", e);
                    }
                }
    }

    /**
     * A configuration change sets the reason, and it stays set until trackBackground consumes it.
     * If no background follows, as after a rotation, it carries over to the next real background.
     */
    @Override
    public final void onActivityStopped(Activity activity) {
        // Check if stopping due to config change — backgroundReason takes reason
        if (activity.isChangingConfigurations()) {
            backgroundReason = "config_change";
        }
        // Always schedule background check
        // setForeground() will no-op if state hasn't changed
        scheduleBackgroundCheck();
    }

    /**
     * Intentionally empty; saving state does not affect foreground tracking.
     */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Not needed for lifecycle tracking
    }

    /**
     * Compares by identity, so destroying some other activity leaves the tracked one in place.
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Clear current activity reference if it's this one
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    /**
     * True from the start of a registration attempt until onPackageReceiverTimeout unregisters or
     * a failed registration resets it.
     */
    public final AtomicBoolean packageReceiverRegistered = new AtomicBoolean(false);




    /**
     * Schedule background check with a 700ms delay.
     * 调度后台检查，延迟 700ms。
     *
     * <p>The pending check is cancelled when an Activity starts or resumes in the meantime.
     */
    public final void scheduleBackgroundCheck() {
        // Removes any earlier pending check first, so repeated stops leave only the newest one.
        if (pendingBackgroundTask != null) {
            mainHandler.removeCallbacks(pendingBackgroundTask);
            pendingBackgroundTask = null;
        }

        pendingBackgroundTask = new Runnable() {
            @Override
            public void run() {
                recheckAppState();
            }
        };

        // Example: if an activity stops at t=0 and the next starts at t=300, the check is removed;
        // if nothing starts by t=700, recheckAppState runs.
        mainHandler.postDelayed(pendingBackgroundTask, 700);
    }

    /**
     * Schedule unregistering the package install receiver after the configured timeout
     * (600 seconds by default; none if not positive).
     */
    public final void schedulePackageReceiverTimeout() {
        // The timeout comes from remote config. For example, 120 gives 120,000 ms, null gives the
        // 600-second default, and 0 or a negative value schedules nothing, so the receiver stays
        // registered.
        Integer configuredTimeout = (Integer) RemoteConfig.get("package_receiver_timeout_s", Integer.class, null);
        int timeoutSeconds;
        if (configuredTimeout != null) {
            timeoutSeconds = configuredTimeout;
        } else {
            timeoutSeconds = 600;
        }
        if (timeoutSeconds <= 0) {
            return;
        }
        final int finalTimeoutSeconds = timeoutSeconds;
        Runnable timeoutTask = packageReceiverTimeoutTask = new Runnable() {
            @Override
            public void run() {
                onPackageReceiverTimeout(finalTimeoutSeconds);
            }
        };
        // Multiplying by 1000L uses long arithmetic, so large second counts do not overflow int.
        mainHandler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
    }

    // ─── Package Install Receiver | 安装广播接收器 ─────────────────────────

    /**
     * BroadcastReceiver for package added/replaced events (app_install_detected tracking).
     */
    public final class PackageInstallReceiver extends BroadcastReceiver {

        /**
         * Handles only package added or replaced actions, and only when the data URI yields a
         * package name.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                String packageName;
                if (intent.getData() != null) {
                    // For a "package:" URI, the scheme-specific part is the package name.
                    packageName = intent.getData().getSchemeSpecificPart();
                } else {
                    packageName = null;
                }
                if (packageName != null) {
                    // InstallTracker is told first, before the download record is looked up or
                    // removed.
                    InstallTracker.getInstance().onPackageLaunched(packageName);
                    String requestId = null;
                    String trackId = null;
                    Long timeSinceDownload = null;
                    try {
                        // Look up the download record, dropping it if expired
                        DownloadRecordStore store = DownloadRecordStore.getInstance();
                        DownloadRecordStore.Record record = store.records.get(packageName);
                        // A record older than expiryMillis is dropped and ignored, so the event
                        // goes out with null requestId, trackId and time_since_download.
                        if (record != null && System.currentTimeMillis() - record.timestamp > DownloadRecordStore.expiryMillis) {
                            store.records.remove(packageName);
                            record = null;
                        }
                        if (record != null) {
                            AdTrackInfo info = record.adInfo;
                            requestId = info != null ? info.requestId : null;
                            trackId = info != null ? info.trackId : null;
                            timeSinceDownload = System.currentTimeMillis() - record.timestamp;
                            // The record is removed after use, so a later replace broadcast for
                            // the same package is not linked to the same download.
                            DownloadRecordStore.getInstance().remove(packageName);
                        }
                    } catch (Exception e) {
                    }
                    // Lookup failures are swallowed, so the install event is still sent, only
                    // without attribution.
                    EventTracker tracker = EventTracker.getInstance();
                    if (tracker.enabled) {
                        try {
                            tracker.track("ab76d7c5", new EventBuilder()
                                    .requestId(requestId)
                                    .trackId(trackId)
                                    .param(packageName, "package_name")
                                    .param("broadcast_receiver", "detection_method")
                                    .param(timeSinceDownload, "time_since_download")
                                    .extras(null)
                                    .build());
                        } catch (Exception e) {
                            TapADLogger.e("ObservabilityManager: Error tracking app_install_detected", e);
                        }
                    }
                }
            }
        }
    }

    // ─── Network State Callback | 网络状态回调 ────────────────────────────

    /**
     * Network state change callback for network_state_change tracking.
     */
    public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

        /**
         * Availability, capability changes and loss all trigger the same main-thread check;
         * onNetworkChanged itself ignores callbacks that do not change the code.
         */
        @Override
        public final void onAvailable(Network network) {
            super.onAvailable(network);
            scheduleNetworkCheck();
        }

        @Override
        public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);
            scheduleNetworkCheck();
        }

        @Override
        public final void onLost(Network network) {
            super.onLost(network);
            scheduleNetworkCheck();
        }
    }

    /**
     * BroadcastReceiver for screen state changes.
     */
    public final class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Null intents or actions are ignored.
            if (intent == null) return;

            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    // Screen turned off - app is likely going to background
                    screenOff = true;
                    // Records whether the app was in front at screen-off, which decides the reason
                    // reported on the later ACTION_SCREEN_ON.
                    screenOffInForeground = foreground.get();
                    if (screenOffInForeground) {
                        backgroundReason = "screen_off";
                    }
                    // Forces background at once instead of waiting for activity stops;
                    // trackBackground then sees screenOff set and reports "screen_off". If the app
                    // was already behind, setForeground does nothing.
                    setForeground(false);
                    break;

                case Intent.ACTION_SCREEN_ON:
                    // Screen turned on - app might be coming to foreground, if it was in front
                    // when the screen went off
                    screenOff = false;
                    // Only when the app was in front at screen-off does the next foreground carry
                    // "screen_on".
                    if (screenOffInForeground) {
                        resumeReason = "screen_on";
                    }
                    // Check state after screen turns on
                    checkAppState();
                    break;

                case Intent.ACTION_USER_PRESENT:
                    // User unlocked the phone - app might be coming to foreground
                    checkAppState();
                    break;

                // Closing system dialogs, like unlocking, only triggers a state check;
                // setForeground ignores it unless the state actually changed.
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    // System dialogs closing (e.g., power menu, notification panel)
                    checkAppState();
                    break;
            }
        }
    }

}
