/*
 * Runs the SDK entry points: one-time initialization, media-wide settings and the pre-conversion
 * hook. init checks the config and merges stored settings into config.data. It then builds two
 * request signers from the media key, registers three named ApiClients in the service locator and
 * marks the instance initialized. Finally it hands the rest of startup to MainThread.execute. That
 * deferred step starts preferences, remote config, the ad manager and observability, and reports
 * start, success or failure events that carry the media id and, when found, a previous session id.
 * Settings put after init are merged again into the live config.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.log.TapADLogger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public final class TapAdImpl implements ITapAd {
    /**
     * Holds the raw data string from the config given to init. refreshConfigData always merges
     * settings into this value, so each refresh starts again from what init received rather than
     * from the already merged config.data.
     */
    public volatile String configData = "";

    public volatile TapAdConfig config;

    public final SettingsStore settingsStore = new SettingsStore();

    /**
     * 初始化标记，确保内部只初始化一次。
     */
    public volatile boolean initialized = false;

    /**
     * Both signers stay null until createMediaInterceptors sees a media key of at least 64
     * characters. While they are null, the HTTP clients are built without signing interceptors.
     */
    public MediaSigner primaryInterceptor;
    public MediaSigner secondaryInterceptor;

    /**
     * 初始化开始时间（毫秒）。
     */
    public long initStartTime = 0;

    /**
     * 上一个会话ID（从 PreferenceManager 读取）。
     */
    public volatile String previousSessionId = null;

    @Override
    public final void preJump(MediaPreConversionHook callback) {
        // The hook is stored in a static field of HookRegistry, so every instance shares it.
        // Locking on HookRegistry.class uses the same monitor as registerAdRecordClient.
        synchronized (HookRegistry.class) {
            HookRegistry.preConversionHook = callback;
        }
    }

    @Override
    public final synchronized void putMediaGlobalSettings(String key, String value) {
        // When the store returns false, config.data is not recomputed. Before init, config is
        // null, so new settings are only stored; init merges them later through refreshConfigData.
        if (!settingsStore.put(key, value)) {
            return;
        }

        // 如果已初始化，立即刷新配置数据
        if (config != null) {
            refreshConfigData(config);
        }
    }

    @Override
    public final void init(Context context, TapAdConfig config) {
        // The lock is on the class, so concurrent init calls on any instance run one at a time.
        // The already-initialized check in checkConfig reads this instance's flag.
        synchronized (TapAdImpl.class) {
            if (!checkConfig(config)) {
                return;
            }
            // 记录初始化开始时间
            initStartTime = System.currentTimeMillis();

            // 核心初始化
            this.config = config;
            // configData must be set before refreshConfigData runs, because the refresh merges
            // settings into configData and writes the result to config.data. Swapping these two
            // steps would merge into the previous string.
            this.configData = config.data;
            refreshConfigData(this.config);
            AppContextHolder.init(context);
            // 确保 BaseUrlProvider 已完成类加载
            List<String> hosts = BaseUrlProvider.hosts;
            BaseUrlProvider provider = BaseUrlProvider.InstanceHolder.INSTANCE;
            // The provider keeps the context only through a weak reference, and the context is
            // also passed to registerContext.
            provider.contextRef = new WeakReference<>(context);
            provider.registerContext(context);
            // The signers must exist before the clients below are built, because
            // registerTapAdClient and registerAdMaterialClient add interceptors only for signers
            // that are non-null.
            createMediaInterceptors(this.config);

            // 注册 HTTP 客户端
            registerTapAdClient();
            registerAdMaterialClient();
            // This call is static and registers at most once per process, using the base client
            // without any signing interceptors.
            registerAdRecordClient();

            // 设置 SDK 初始化标志
            TapAdManager.get().tapAdConfig = config;
            // The flag is set only after every synchronous step has succeeded. If an earlier step
            // throws, the flag stays false and checkConfig does not reject a later init.
            this.initialized = true;

            // 计算初始化耗时
            final long initDuration = System.currentTimeMillis() - initStartTime;

            // 其余初始化在后台执行
            final Context appContext = context.getApplicationContext();

            // The deferred task receives the application context, not the context the caller
            // passed in.
            MainThread.execute(() -> {
                initInBackground(appContext, config, initDuration);
            });
        }
    }

    /**
     * 后台初始化其余模块。
     */
    private void initInBackground(Context context, TapAdConfig config, long initDuration) {
        // The steps run in order. A throw from any step that lacks its own catch (environment,
        // preferences, Lottie cache, ad manager or observability) skips every later step,
        // including the success event, and jumps to the failure report below. RemoteConfig and
        // lifecycle tracking catch their own errors, so a failure there is only logged. The
        // success event measures time from initStartTime to the end of this deferred work.
        try {
            // 初始化环境信息
            SdkEnvironmentInit.init(context);

            // Preferences must be initialized before trackInitStart reads previous_session_id from
            // them.
            PreferenceManager.getInstance().init();
            LottieResourceCache.getInstance().init(context);

            try {
                RemoteConfig.init(context);
            } catch (Exception e) {
                TapADLogger.e("Failed to initialize RemoteConfig", e);
            }

            TapAdManager.get().init(context, config);

            // initObservability runs before trackInitStart, so the start event is tracked after
            // the tracker list holds the new ObservabilityTracker.
            initObservability(context, config);

            // 跟踪 SDK 初始化开始事件
            trackInitStart(config);

            // 初始化生命周期和权限监控
            try {
                AppLifecycleTracker.getInstance().init(context);
                PermissionComplianceTracker.getInstance().registerLifecycle(context);
                InstallTracker.checkOnInit(context);
            } catch (Exception e) {
                TapADLogger.e("Failed to initialize lifecycle and environment tracking", e);
            }

            // 跟踪 SDK 初始化成功事件
            trackInitSuccess(System.currentTimeMillis() - initStartTime);

        } catch (Exception e) {
            TapADLogger.e("Error in background initialization", e);
            // 即使初始化失败，也尝试上报失败事件
            try {
                // This builder takes the value first and the key second, so the message is stored
                // under "error_message". It is left out when the exception has no message.
                final Map<String, Object> failProps = new EventBuilder()
                        .param(e.getMessage(), "error_message")
                        .build();
                // config is assigned synchronously in init before this task is posted. The null
                // check only guards the event map.
                TapAdConfig c = this.config;
                if (c != null) {
                    failProps.put("media_id", c.mMediaId);
                }
                // previousSessionId is set only by trackInitStart. If the failure came earlier,
                // the id is read from preferences directly, and a failing read just leaves the key
                // out.
                String prevId = previousSessionId;
                if (prevId == null || prevId.isEmpty()) {
                    try {
                        prevId = (String) PreferenceManager.getInstance().get("previous_session_id", String.class, 2);
                    } catch (Exception ignored) {
                    }
                }
                if (prevId != null && !prevId.isEmpty()) {
                    failProps.put("previous_session_id", prevId);
                }
                EventTracker.getInstance().track("3205d189", failProps);
            } catch (Exception ex) {
                TapADLogger.e("Error tracking sdk_init_failed", ex);
            }
        }
    }


    /**
     * 初始化全局可观测性（EventTracker + ObservabilityTracker）
     */
    public static void initObservability(Context context, TapAdConfig config) {
        // The tracker is always enabled with debug turned off. Storage is created only when a
        // non-null context gives an application context.
        EventTracker eventTracker = EventTracker.getInstance();
        eventTracker.enabled = true;
        eventTracker.debug = false;
        eventTracker.context = context != null ? context.getApplicationContext() : null;
        if (eventTracker.context != null) {
            eventTracker.storage = new EventStorage(eventTracker.context);
        }

        // 确定正确的 context (arg or stored)
        Context ctx = (context != null) ? context : eventTracker.context;

        // With a null context, eventTracker.context was just set to null, so ctx is null too and
        // no tracker is added.
        if (ctx != null) {
            ObservabilityConfigStore store = new ObservabilityConfigStore(ctx, ObservabilityDefaults.DEFAULT_SERVER_URL);

            ObservabilityConfigStore.Config finalConfig = null;

            // The config is chosen in this order: the Compass config when it has endpoints, then
            // store.loadConfig(), then built-in defaults with no events.
            try {
                // 优先使用 Compass 配置（若可用）
                CompassConfig compassConfig = CompassHolder.InstanceHolder.INSTANCE.config;
                // Compass endpoints are used only when the list is non-empty. The first non-blank
                // entry, trimmed, becomes the endpoint. If all entries are blank, the
                // default server URL stays.
                if (compassConfig != null && compassConfig.endpoints != null && !compassConfig.endpoints.isEmpty()) {
                    List<String> endpoints = compassConfig.endpoints;
                    String serverUrl = ObservabilityDefaults.DEFAULT_SERVER_URL;
                    if (endpoints != null && !endpoints.isEmpty()) {
                        for (String e : endpoints) {
                            if (!ObservabilityConfigStore.isBlank(e)) {
                                serverUrl = e.trim();
                                break;
                            }
                        }
                    }
                    if (ObservabilityConfigStore.isBlank(serverUrl)) {
                        serverUrl = store.defaultServerUrl; // 兜底
                    } else {
                        serverUrl = serverUrl.trim();
                    }

                    List<String> events = ObservabilityConfigStore.sanitizeEvents(compassConfig.events);
                    // The interval is at least 1, so the fallback to store.defaultQueueSize on the
                    // next line never applies to this path.
                    int interval = compassConfig.interval > 0 ? compassConfig.interval : 1;
                    if (interval <= 0) interval = store.defaultQueueSize;
                    // The interval becomes the tracker's queue size. For example, a Compass
                    // interval of 0 or -5 gives 1, and 30 stays 30.
                    finalConfig = new ObservabilityConfigStore.Config(serverUrl, ObservabilityConfigStore.sanitizeEvents(events), interval);
                }
            } catch (Throwable t) {
                // Catching Throwable means any error while reading the Compass config falls
                // through to the stored config instead of stopping setup.
                TapADLogger.e("ObservabilityManager: Compass init/register error", t);
            }

            if (finalConfig == null) {
                // fallback to store
                finalConfig = store.loadConfig();
            }

            if (finalConfig == null) {
                // 兜底默认配置
                finalConfig = new ObservabilityConfigStore.Config(
                        store.defaultServerUrl, Collections.emptyList(), store.defaultQueueSize
                );
            }

            // A null config gives a tracker that is not in debug mode.
            boolean isDebugParams = config != null && config.mIsDebug;

            ObservabilityTracker newTracker = new ObservabilityTracker(
                    ctx, finalConfig.serverUrl, finalConfig.events, finalConfig.queueSize, isDebugParams
            );

            // wasEmpty is captured before the add, so queued early events are flushed only when
            // this tracker is the first one in the list.
            boolean wasEmpty = eventTracker.trackers.isEmpty();
            eventTracker.trackers.add(newTracker);

            // 首次添加 tracker 时，补发此前缓存的事件
            if (wasEmpty && !eventTracker.pendingEvents.isEmpty()) {
                // trackersReady is set before the queue is drained, and the else branch sets it
                // too, so the flag is true after any call that reaches this point.
                eventTracker.trackersReady = true;
                try {
                    // Events are drained in poll order, and each is dispatched as a copy with
                    // cache_time added. An exception stops the drain, leaves the remaining events
                    // queued and is only logged.
                    while (!eventTracker.pendingEvents.isEmpty()) {
                        EventTracker.PendingEvent pending = eventTracker.pendingEvents.poll();
                        if (pending != null) {
                            // 复制后添加 cache_time 属性
                            final Map<String, Object> props = new HashMap<>(pending.properties);
                            props.put("cache_time", pending.cacheTime);
                            eventTracker.dispatch(pending.name, props);
                        }
                    }
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error flushing early events", e);
                }
            } else {
                eventTracker.trackersReady = true;
            }
        }
    }


    /**
     * 注册 TapAdSDK 相关的 HTTP 客户端。
     */
    public final void registerTapAdClient() {
        // Builds a client from the shared base OkHttpClient with the primary interceptor, then the
        // secondary one, each added only when its signer exists. The result is stored in the
        // service locator under "TapAdSDK".
        final String baseUrl = SdkConstants.API_BASE_URL;
        HttpClientProvider provider = HttpClientProvider.getInstance();

        MediaSigner primaryInterceptor = this.primaryInterceptor;
        MediaSigner secondaryInterceptor = this.secondaryInterceptor;

        // 获取基础 OkHttpClient，并添加拦截器
        OkHttpClient.Builder builder = provider.client.newBuilder();

        if (primaryInterceptor != null) {
            builder.addInterceptor(new PrimaryMediaInterceptor(primaryInterceptor));
        }
        if (secondaryInterceptor != null) {
            builder.addInterceptor(new SecondaryMediaInterceptor(secondaryInterceptor));
        }
        OkHttpClient customizedClient = builder.build();

        ApiClient.ApiClientBuilder tapApiBuilder = new ApiClient.ApiClientBuilder();
        tapApiBuilder.baseUrl = baseUrl;
        tapApiBuilder.okHttpClient = customizedClient;
        // 确保 BaseUrlProvider 已完成类加载
        List<String> knownHosts = BaseUrlProvider.hosts;
        // The SDK user agent is sent only when the base URL is non-empty and
        // BaseUrlProvider.isKnownUrl accepts it. Otherwise the user agent is an empty string.
        tapApiBuilder.userAgent = TextUtils.isEmpty(baseUrl) || !BaseUrlProvider.isKnownUrl(baseUrl) ? "" : "TapADNSdk/4.2.7.3";
        // This check runs after the builder is filled, so a null API_BASE_URL throws here and
        // stops init before the other clients are registered.
        if (tapApiBuilder.baseUrl == null) {
            throw new IllegalStateException("baseUrl required");
        }
        ApiClient tapApiClient = new ApiClient(tapApiBuilder);

        ServiceLocator.InstanceHolder.INSTANCE.services.put("TapAdSDK", tapApiClient);
    }

    /**
     * Uses the same signing interceptors as the TapAdSDK client but an empty base URL and a fixed
     * user agent. It is stored under "AdMaterial".
     */
    public final void registerAdMaterialClient() {
        HttpClientProvider httpClientProvider = HttpClientProvider.getInstance();

        MediaSigner primaryInterceptor = this.primaryInterceptor;
        MediaSigner secondaryInterceptor = this.secondaryInterceptor;

        // 获取基础 OkHttpClient，并添加拦截器
        OkHttpClient.Builder builder = httpClientProvider.client.newBuilder();

        if (primaryInterceptor != null) {
            builder.addInterceptor(new PrimaryMediaInterceptor(primaryInterceptor));
        }
        if (secondaryInterceptor != null) {
            builder.addInterceptor(new SecondaryMediaInterceptor(secondaryInterceptor));
        }
        OkHttpClient customizedClient = builder.build();

        ApiClient.ApiClientBuilder adMaterialBuilder = new ApiClient.ApiClientBuilder();
        adMaterialBuilder.okHttpClient = customizedClient;
        adMaterialBuilder.baseUrl = "";
        adMaterialBuilder.userAgent = "TapADNSdk/4.2.7.3";
        ApiClient adMaterialClient = new ApiClient(adMaterialBuilder);

        ServiceLocator.InstanceHolder.INSTANCE.services.put("AdMaterial", adMaterialClient);
    }

    public static void registerAdRecordClient() {
        synchronized (HookRegistry.class) {
            // The flag and the registration share the HookRegistry lock, so only the first call in
            // the process creates the "AdRecord" client and later calls return at once.
            if (HookRegistry.adRecordRegistered)
                return;

            OkHttpClient okHttpClient = HttpClientProvider.getInstance().client;

            ApiClient.ApiClientBuilder adRecordBuilder = new ApiClient.ApiClientBuilder();
            adRecordBuilder.okHttpClient = okHttpClient;
            adRecordBuilder.baseUrl = "";
            adRecordBuilder.userAgent = "TapADNSdk/4.2.7.3";
            ApiClient adRecordClient = new ApiClient(adRecordBuilder);

            ServiceLocator.InstanceHolder.INSTANCE.services.put("AdRecord", adRecordClient);
            HookRegistry.adRecordRegistered = true;
        }
    }

    public final void createMediaInterceptors(TapAdConfig config) {
        // A null config or a key shorter than 64 characters leaves any existing signers unchanged.
        // For example, a 70-character key gives a primary key of characters 0 to 31 and a
        // secondary key of the remaining 38.
        if (config == null || config.mMediaKey == null || config.mMediaKey.length() < 64) {
            return;
        }

        String primaryKey = config.mMediaKey.substring(0, 32);
        String secondaryKey = config.mMediaKey.substring(32);
        String mediaVersion = config.mMediaVersion;
        // A null or blank media version falls back to "1".
        if (mediaVersion == null || mediaVersion.trim().length() == 0) {
            mediaVersion = "1";
        }

        // 初始化主拦截器
        if (this.primaryInterceptor == null) {
            this.primaryInterceptor = new MediaSigner(config.mMediaId, primaryKey, mediaVersion);
        } else {
            // An existing signer is updated in place rather than replaced with a new object.
            this.primaryInterceptor.update(config.mMediaId, primaryKey, mediaVersion);
        }

        // 初始化次拦截器
        if (this.secondaryInterceptor == null) {
            this.secondaryInterceptor = new MediaSigner(config.mMediaId, secondaryKey, mediaVersion);
        } else {
            this.secondaryInterceptor.update(config.mMediaId, secondaryKey, mediaVersion);
        }
    }

    /**
     * 合并全局配置数据到 TapAdConfig 的 data 字段
     */
    public final synchronized void refreshConfigData(TapAdConfig config) {
        // This method is synchronized on the instance, the same monitor as putMediaGlobalSettings,
        // so merges and setting writes do not interleave.
        if (config == null) {
            return;
        }
        config.data = settingsStore.mergeIntoJson(configData);
    }

    /**
     * 检查初始化参数是否有效。
     */
    public final boolean checkConfig(TapAdConfig config) {
        // The log level is set before any rejection, so even a repeated or invalid init changes
        // it. A null config gives INFO.
        boolean debug = config != null && config.mIsDebug;
        TapADLogger.setLevel(debug ? TapADLogger.Level.DEBUG : TapADLogger.Level.INFO);

        if (this.initialized) {
            //SDK only needs to be initialized once
            return false;
        }
        if (config == null) {
            return false;
        }
        // The 64-character minimum matches createMediaInterceptors, which splits the key at index
        // 32 into two signing keys.
        if (config.mMediaKey == null || config.mMediaKey.length() < 64) {
            TapADLogger.e("TapAdSdk init failed: Invalid mMediaKey length: " +
                    (config.mMediaKey == null ? "null" : config.mMediaKey.length()));
            return false;
        }
        return true;
    }


    /**
     * 跟踪 SDK 初始化开始事件
     */
    public final void trackInitStart(TapAdConfig config) {
        try {
            // As in the failure path, the value comes first and the key second. config_enabled is
            // true only when a config was passed.
            final Map<String, Object> properties = new EventBuilder()
                    .param(config != null, "config_enabled")
                    .build();

            // 配置信息
            if (config != null) {
                properties.put("debug_mode", config.mIsDebug);
                // 默认上报间隔
                properties.put("reporting_interval", 60);
                properties.put("media_id", config.mMediaId);
            }

            // 从 PreferenceManager 中读取并添加 previous_session_id
            try {
                PreferenceManager preferenceManager = PreferenceManager.getInstance();
                String prevSessionId = (String) preferenceManager.get("previous_session_id", String.class, 2);
                // The id read here is cached in previousSessionId, which trackInitSuccess and the
                // failure path reuse before reading preferences again. A failed read is ignored,
                // and the key is then left out.
                previousSessionId = prevSessionId;
                if (prevSessionId != null && !prevSessionId.isEmpty()) {
                    properties.put("previous_session_id", prevSessionId);
                }
            } catch (Exception e) {
            }

            EventTracker.getInstance().track("ae7ceba7", properties);

        } catch (Exception e) {
            TapADLogger.e("Error tracking sdk_init_start", e);
        }
    }

    /**
     * 跟踪 SDK 初始化成功事件
     */
    public final void trackInitSuccess(long initDuration) {
        try {
            // 构建初始化耗时事件
            final Map<String, Object> properties = new EventBuilder()
                    .param(initDuration, "init_duration")
                    .build();

            TapAdConfig c = this.config;
            if (c != null) {
                properties.put("media_id", c.mMediaId);
            }
            // 从 PreferenceManager 中读取并添加 previous_session_id
            String prevId = previousSessionId;
            // If trackInitStart did not cache an id, it is read from preferences here. A failing
            // read leaves the key out of the event.
            if (prevId == null || prevId.isEmpty()) {
                try {
                    prevId = (String) PreferenceManager.getInstance().get("previous_session_id", String.class, 2);
                } catch (Exception ignored) {
                }
            }
            if (prevId != null && !prevId.isEmpty()) {
                properties.put("previous_session_id", prevId);
            }

            // 上报成功事件
            EventTracker.getInstance().track("1ea8f9c4", properties);
        } catch (Exception e) {
            TapADLogger.e("Error tracking sdk_init_success", e);
        }
    }
}
