/*
 * Pins a home-screen shortcut that opens an ad's landing URL. start builds the view Intent, then
 * either begins a Glide load of the ad's icon into an IconLoadTarget or calls requestPin directly
 * with the app icon. requestPin reports the attempt, asks ShortcutPinChecker to pin, and arms a
 * timeout task. The pin result or an error goes through finish, which reports the outcome once,
 * then through cancel on success or fail otherwise. Those two share the cancelled flag, so only
 * the first removes the timeout, the pending PinRequest and the Glide target and posts the user
 * callback. Each instance stays in the static pinnedPinners set from start until that teardown.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 桌面快捷方式添加器
 *
 * <p>创建快捷方式 Intent 与图标，发起系统 pin 请求，
 * 处理超时/回调并上报结果。</p>
 */
public final class ShortcutPinner {

    /** 强引用集合，请求期间持有实例 */
    public static final Set<ShortcutPinner> pinnedPinners =
            Collections.synchronizedSet(new HashSet<ShortcutPinner>());

    /** 快捷方式添加成功/失败回调 */
    public interface ShortcutCallback {
        void onSuccess();
        void onFailure(String reason);
    }

    public final Activity activity;
    public final Context appContext;
    public final String trackId;
    public final RequestParams params;
    public final ShortcutConfig config;
    /**
     * Fixed at 15 by the constructor; it is used as the first argument when filtering the start
     * monitor URLs.
     */
    public final int timeoutSeconds;
    public final ShortcutCallback callback;
    /**
     * Bound to the main looper, so the timeout task and both user callbacks run on the main
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The in-flight pin request; fail, cancel and requestPin release it through its released flag.
     */
    public PinRequest pinRequest;
    public ShortcutTimeoutTask timeoutTask;
    public CustomTarget<Bitmap> iconTarget;
    /**
     * cancelled guards the teardown shared by fail and cancel; finished guards the outcome report
     * in finish.
     */
    public boolean cancelled;
    public boolean finished;
    /** requestPin 开始时刻，用于上报耗时 */
    public long startTime;

    public ShortcutPinner(AppCompatActivity activity, String trackId,
            RequestParams params, ShortcutConfig config,
            ShortcutCallback callback) {
        this.activity = activity;
        Context ac = activity.getApplicationContext();
        // Falls back to the Activity itself if getApplicationContext returns null.
        this.appContext = ac != null ? ac : activity;
        this.trackId = trackId;
        this.params = params;
        this.config = config;
        this.timeoutSeconds = 15;
        this.callback = callback;
    }

    /**
     * 启动快捷方式添加流程（主线程调用）
     *
     * @param activity  当前 Activity
     * @param trackId   追踪 ID
     * @param params    广告特定请求参数（快捷方式名称、图标）
     * @param config    上报配置
     * @param callback  成功/失败回调（可为 null）
     */
    public static void start(AppCompatActivity activity, String trackId,
            RequestParams params, ShortcutConfig config,
            ShortcutCallback callback) {
        final ShortcutPinner pinner = new ShortcutPinner(activity, trackId,
                params, config, callback);
        // Holding the instance in the static set keeps it strongly reachable until fail or cancel
        // removes it.
        pinnedPinners.add(pinner);

        // 上报开始时的 monitor
        if (!pinner.params.startMonitorUrls.isEmpty()) {
            MonitorReporter.trackEventsWithFilter(
                    MonitorUrlFilter.filter(pinner.timeoutSeconds,
                            pinner.params.startMonitorUrls),
                    null, pinner.params.startMonitorHeaders);
        }

        // 创建快捷方式 Intent
        final Intent shortcutIntent = pinner.createShortcutIntent();
        if (shortcutIntent == null) {
            // This failure is reported with startTime still 0, so finish sends no duration; fail
            // then posts onFailure.
            pinner.finish(null, "target_unresolvable",
                    "Shortcut cannot be created.");
            pinner.fail("无法创建快捷方式");
            return;
        }

        // 解析应用图标作为兜底
        final ShortcutIcon.IconSpec appIcon = pinner.resolveAppIcon();

        // 异步加载素材图标，失败兜底 app 图标
        final String materialIconUrl = pinner.params.iconUrl;
        if (!TextUtils.isEmpty(materialIconUrl)) {
            try {
                // The target is stored so that fail and cancel can clear a Glide load still
                // pending.
                final IconLoadTarget target = new IconLoadTarget(pinner, shortcutIntent, appIcon);
                pinner.iconTarget = target;
                Glide.with(pinner.appContext)
                        .asBitmap()
                        .load(materialIconUrl)
                        .apply(new RequestOptions().centerCrop())
                        .into(target);
            } catch (Throwable t) {
                // 素材图标加载未能启动 → 使用 app 图标继续
                pinner.requestPin(shortcutIntent, appIcon);
            }
        } else {
            // 无素材图标 → 直接使用 app 图标
            pinner.requestPin(shortcutIntent, appIcon);
        }
    }

    // ---- 快捷方式 Intent 创建 ----

    /**
     * 以落地页 URL 创建 ACTION_VIEW 快捷方式 Intent。
     *
     * @return 可解析的 Intent；URL 为空、无 scheme 或无可处理的 Activity 时返回 null
     */
    private Intent createShortcutIntent() {
        final String landingUrl = params.landingUrl;
        if (TextUtils.isEmpty(landingUrl)) {
            return null;
        }
        boolean hasScheme = false;
        try {
            hasScheme = !TextUtils.isEmpty(Uri.parse(landingUrl).getScheme());
        } catch (Throwable ignored) {
        }
        if (!hasScheme) {
            return null;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
        // NEW_TASK lets the view start outside an existing Activity task, as when it is opened
        // from the home screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 设备上不存在能处理该 URL 的 Activity 时返回 null。
        boolean resolvable;
        try {
            // resolveActivity returns null when no installed app handles the URL; a lookup error
            // counts the same.
            resolvable = intent.resolveActivity(
                    appContext.getPackageManager()) != null;
        } catch (Throwable ignored) {
            // Activity 查找失败 → 返回 null
            resolvable = false;
        }
        if (!resolvable) {
            return null;
        }
        // 追加快捷方式来源参数
        intent.putExtra("tapad_shortcut_source", "reward_floating_layer");
        // The extras mark the launch as coming from this shortcut and carry the track id and
        // interaction type.
        intent.putExtra("tapad_track_id", trackId);
        intent.putExtra("tapad_shortcut_interaction_type",
                params.interactionType);
        return intent;
    }

    // ---- 图标 ----

    /**
     * 解析应用程序图标作为兜底。
     */
    private ShortcutIcon.IconSpec resolveAppIcon() {
        final ApplicationInfo ai = appContext.getApplicationInfo();
        // Tries the app's icon, then its logo; a resource id of 0 means the manifest set neither.
        int iconRes = ai.icon;
        if (iconRes == 0) iconRes = ai.logo;
        if (iconRes != 0) {
            // A null package name goes with the app's own resource id, while the last fallback
            // names the "android" package for the platform's default icon.
            return new ShortcutIcon.IconSpec(null, iconRes);
        }
        // 绝对兜底：Android 系统默认应用图标
        return new ShortcutIcon.IconSpec("android",
                android.R.drawable.sym_def_app_icon);
    }

    // ---- ShortcutPinInfo：从 RequestParams 构建 ----

    public final ShortcutPinInfo buildShortcutInfo(Intent intent, ShortcutIcon icon) {
        // The id, name, intent and icon are always passed; the labels below replace the builder's
        // only when non-empty.
        final ShortcutPinInfo.Builder builder =
                new ShortcutPinInfo.Builder(
                        params.shortcutId, params.shortcutName, intent, icon);

        if (!TextUtils.isEmpty(params.shortLabel)) {
            builder.shortLabel = params.shortLabel;
        }
        if (!TextUtils.isEmpty(params.longLabel)) {
            builder.longLabel = params.longLabel;
        }

        return new ShortcutPinInfo(builder);
    }

    // ---- 完成 ----

    public final void finish(ShortcutPinResult result,
            String errorCode, String errorMessage) {
        // Only the first call after finished was last cleared reports; requestPin clears it at the
        // start of each attempt.
        if (finished) {
            return;
        }
        finished = true;
        // The duration is null when no pin was requested yet (startTime 0), otherwise the
        // milliseconds since requestPin; a request started 1200 ms ago gives 1200.
        ShortcutReporter.reportShortcut(params, config, trackId,
                result, 1,
                startTime <= 0 ? null
                        : System.currentTimeMillis() - startTime,
                errorCode, errorMessage);
    }

    public final void fail(final String message) {
        // fail and cancel share this flag, so whichever runs first does the teardown and the other
        // returns at once.
        if (cancelled) {
            return;
        }
        cancelled = true;

        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        PinRequest pr = pinRequest;
        if (pr != null) {
            // compareAndSet lets only one path call the remover for this token, even if another
            // path released it first.
            if (pr.released.compareAndSet(false, true)) {
                pr.remover.remove(pr.token);
            }
            pinRequest = null;
        }

        if (iconTarget != null) {
            try {
                Glide.with(appContext).clear(iconTarget);
            } catch (Throwable ignored) {
            }
            iconTarget = null;
        }

        pinnedPinners.remove(this);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The failure callback runs later on the main thread and is dropped if there is no
                // callback or the Activity is finishing by then.
                if (callback != null
                        && !activity.isFinishing()) {
                    callback.onFailure(message);
                }
            }
        });
    }

    // ---- Pin 请求 ----

    /** 窗口是否持有焦点；无法判断时视为有焦点。 */
    public static boolean isWindowFocused(
            ShortcutPinner pinner) {
        // Any error during the lookup counts as focused.
        try {
            return pinner.activity.getWindow() != null
                    && pinner.activity.getWindow().getDecorView() != null
                    && pinner.activity.getWindow().getDecorView()
                    .hasWindowFocus();
        } catch (Throwable t) {
            return true;
        }
    }

    public final void requestPin(final Intent intent,
            final ShortcutIcon icon) {
        try {
            final ShortcutPinInfo info = buildShortcutInfo(
                    intent, icon);
            // A fresh startTime and a cleared finished flag mark a new attempt for finish's
            // report.
            startTime = System.currentTimeMillis();
            finished = false;

            reportPinStart(info.shortcutId);

            final PinOptions.Builder pinParamsBuilder = new PinOptions.Builder();
            pinParamsBuilder.delegateToDefaultLauncher = params.delegateToDefaultLauncher;
            final PinOptions pinParams = new PinOptions(pinParamsBuilder);

            final PinRequest request =
                    ShortcutPinChecker.requestPinShortcut(appContext, info,
                            new ShortcutPinCallback() {
                                @Override
                                public void onPinResult(
                                        ShortcutPinResult r) {
                                    // The pin result has arrived before the timeout, so the
                                    // pending timeout task is removed before reporting.
                                    if (timeoutTask != null) {
                                        mainHandler.removeCallbacks(timeoutTask);
                                        timeoutTask = null;
                                    }
                                    finish(r, null, null);
                                    // ALREADY_PINNED counts as success: the success monitors fire
                                    // and cancel posts the success notice, while any other code
                                    // leads to fail.
                                    if (r.resultCode == ResultCode.SUCCESS
                                            || r.resultCode == ResultCode.ALREADY_PINNED) {
                                        if (params.successMonitorUrls != null
                                                && !params.successMonitorUrls.isEmpty()) {
                                            MonitorReporter.trackEvents(
                                                    params.successMonitorUrls, null);
                                        }
                                        cancel();
                                    } else {
                                        fail("快捷方式添加未完成");
                                    }
                                }
                            }, pinParams);

            // If teardown already happened during requestPinShortcut, the new request is released
            // at once instead of being stored.
            if (cancelled) {
                if (request.released.compareAndSet(false, true)) {
                    request.remover.remove(request.token);
                }
            } else {
                pinRequest = request;

                if (timeoutTask != null) {
                    mainHandler.removeCallbacks(timeoutTask);
                    timeoutTask = null;
                }
                // Any earlier timeout task is removed first, so only one is pending, armed 1500 ms
                // after the request.
                timeoutTask = new ShortcutTimeoutTask(this);
                mainHandler.postDelayed(timeoutTask, 1500);

            }
        } catch (Throwable t) {
            // Any throwable here is reported as "exception" and then turned into a failure
            // callback.
            finish(null, "exception", "Shortcut pinning failed.");
            fail("快捷方式添加失败");
        }
    }

    // ---- Cleanup ----

    void cancel() {
        // Runs the same teardown as fail but ends with a success notice; because the cancelled
        // flag is shared, a later fail does nothing.
        if (cancelled) {
            return;
        }
        cancelled = true;

        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        PinRequest pr = pinRequest;
        if (pr != null) {
            if (pr.released.compareAndSet(false, true)) {
                pr.remover.remove(pr.token);
            }
            pinRequest = null;
        }

        if (iconTarget != null) {
            try {
                Glide.with(appContext).clear(iconTarget);
            } catch (Throwable ignored) {
            }
            iconTarget = null;
        }

        // 释放静态强引用，允许 GC 回收
        pinnedPinners.remove(this);
        // The success path posts the cleanup task, which tells the callback's onSuccess.
        mainHandler.post(new PinSuccessNotifier(this));
    }

    /**
     * Sends the pin-start event with the shortcut id, attempt 1, no retry and whether pin requests
     * are supported; the request and track ids are added only when non-empty.
     */
    private void reportPinStart(String shortcutId) {
        boolean supportsPin = ShortcutPinChecker.isRequestPinSupported(appContext);
        HashMap map = ShortcutReporter.buildShortcutParams(params, config);
        map.put("shortcut_id", shortcutId);
        map.put("shortcut_attempt", 1);
        map.put("shortcut_is_retry", Boolean.FALSE);
        map.put("supports_pin_shortcut", supportsPin);
        EventTracker tracker = EventTracker.getInstance();
        String requestId = params == null ? null : params.requestId;
        if (!TextUtils.isEmpty(requestId)) {
            map.put("request_id", requestId);
        }
        if (!TextUtils.isEmpty(trackId)) {
            map.put("track_id", trackId);
        }
        tracker.track("5f0d33fb", map);
    }
}
