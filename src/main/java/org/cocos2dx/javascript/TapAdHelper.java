/*
 * Wraps a reward-video ad SDK for a Cocos game, reporting each show's outcome to a JavaScript
 * class's onNativeAdComplete. showRewardedAd initializes the SDK on the UI thread if needed, then
 * shows a preloaded ad or loads one. All state sits in static fields shared by the UI-thread entry
 * points and the SDK callbacks. init must succeed before any load; it is gated by privacy consent
 * and by the ad-mode string resource. After each close or failed show, a new preload starts so the
 * next request can show at once.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.guanjun.hhyx.R;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapRewardVideoAd;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * TapTap / Dirichlet 激励视频封装。
 */
public final class TapAdHelper {

    private static final String TAG = "TapAdHelper";

    /**
     * Compared case-insensitively with the dirichlet_ad_mode string resource; any other value,
     * including the default "mock", keeps the real SDK off.
     */
    private static final String MODE_TAPTAP = "taptap";

    /**
     * Created once from the first activity passed in and reused for every load.
     */
    private static TapAdNative sTapAdNative;
    /**
     * Holds the latest loaded ad from its load callback until it closes or fails to show; each new
     * load disposes it first.
     */
    private static TapRewardVideoAd sRewardVideoAd;
    /**
     * Set only after TapAdSdk.init returns without throwing, and never reset.
     */
    private static boolean sInitialized;
    /**
     * Reset at each load start and written by the verify, skip and video-error callbacks; its
     * value at close is what JS receives.
     */
    private static boolean sRewardVerified;
    /**
     * True from the show call until close or show failure, blocking a second show.
     */
    private static boolean sShowing;
    /**
     * True from a load request until its error or load callback.
     */
    private static boolean sLoading;
    /** The load in flight shows its ad when it arrives (a show request) or only keeps it (a preload). */
    private static boolean sShowOnLoad;

    /**
     * Sent with each ad request; replaced only by a non-empty id given to init.
     */
    private static String sUserId = "";

    private TapAdHelper() {}

    /**
     * The flag is spliced in as the literal true or false; the script logs to the JS console
     * instead of throwing when the class or method is missing or the call fails.
     */
    private static String buildGgLayerCallbackJs(final boolean rewarded) {
        return "(function(){"
            + "try{"
            + "var Cls=cc.js.getClassByName('GgLayerBase');"
            + "if(Cls&&typeof Cls.onNativeAdComplete==='function'){"
            + "Cls.onNativeAdComplete(" + rewarded + ");"
            + "return;"
            + "}"
            + "console.error('[TapAd] GgLayerBase.onNativeAdComplete not found');"
            + "}catch(e){"
            + "console.error('[TapAd] JS callback error',e);"
            + "}"
            + "})();";
    }

    /**
     * Exceptions from dispose are swallowed so the field is cleared and the caller carries on.
     */
    private static void disposeRewardAd() {
        if (sRewardVideoAd != null) {
            try {
                sRewardVideoAd.dispose();
            } catch (Exception ignored) {
            }
            sRewardVideoAd = null;
        }
    }

    private static void ensureAdNative(AppActivity activity) {
        if (sTapAdNative == null) {
            sTapAdNative = TapAdManager.get().createAdNative(activity);
        }
    }

    public static void init(final AppActivity activity, final String userId) {
        if (activity == null) {
            return;
        }
        if (!PrivacyHelper.hasAgreed(activity)) {
            Log.w(TAG, "尚未同意隐私协议，跳过 Dirichlet SDK 初始化");
            return;
        }
        if (!isTapAdMode()) {
            Log.i(TAG, "ad_mode=mock，跳过 Dirichlet SDK 初始化");
            return;
        }

        if (!TextUtils.isEmpty(userId)) {
            sUserId = safeString(userId);
        }

        // The user id is stored before this runnable, so a later load uses it even if SDK init
        // fails.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Consent is checked again because the runnable may run after the caller's check.
                if (!PrivacyHelper.hasAgreed(activity)) {
                    Log.w(TAG, "尚未同意隐私协议，跳过 Dirichlet SDK 初始化");
                    return;
                }
                if (!sInitialized) {
                    // A failed init leaves sInitialized false, so the next init or show call
                    // retries it.
                    if (!initSdk(activity)) {
                        return;
                    }
                    sInitialized = true;
                }
                ensureAdNative(activity);
                preloadRewardVideo(activity);
            }
        });
    }

    /**
     * Returns false without touching the SDK when the id or key is a placeholder, the name is
     * empty, or the id does not parse as a long.
     */
    private static boolean initSdk(AppActivity activity) {
        String mediaIdStr = readString(R.string.dirichlet_media_id, "");
        String mediaName = readString(R.string.dirichlet_media_name, "");
        String mediaKey = readString(R.string.dirichlet_media_key, "");

        if (isPlaceholder(mediaIdStr) || isPlaceholder(mediaKey) || TextUtils.isEmpty(mediaName)) {
            Log.e(TAG, "Dirichlet 媒体参数未配置，请检查 native/android/dirichlet.local.properties");
            return false;
        }

        long mediaId;
        try {
            mediaId = Long.parseLong(mediaIdStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "dirichlet_media_id 无效: " + mediaIdStr);
            return false;
        }

        TapAdConfig.Builder builder = new TapAdConfig.Builder()
            .withMediaId(mediaId)
            .withMediaName(mediaName)
            .withMediaKey(mediaKey)
            .enableDebug(false)
            .shakeEnabled(true);

        // The client id is optional and is set only when configured.
        String tapClientId = readString(R.string.taptap_client_id, "");
        if (!isPlaceholder(tapClientId)) {
            builder.withTapClientId(tapClientId);
        }

        try {
            TapAdSdk.init(activity.getApplicationContext(), builder.build());
            Log.i(TAG, "Dirichlet Ad SDK 初始化完成 mediaId=" + mediaId);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Dirichlet Ad SDK 初始化失败", e);
            return false;
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    private static boolean isPlaceholder(String value) {
        // Empty values, values starting with YOUR_, and the literal 请填写 all count as unconfigured.
        return TextUtils.isEmpty(value) || value.startsWith("YOUR_") || "请填写".equals(value);
    }

    public static boolean isTapAdMode() {
        String mode = readString(R.string.dirichlet_ad_mode, "mock");
        return MODE_TAPTAP.equalsIgnoreCase(mode);
    }

    /**
     * With autoShow, every early exit below reports a non-rewarded completion to JS. Preloads
     * (autoShow false) fail silently. A request that arrives while a load is in flight starts no
     * other: a show waits for a preload in flight, which then shows its ad or reports its failure,
     * and a show while another show's load is in flight is told at once.
     */
    private static void loadRewardVideo(final AppActivity activity, final boolean autoShow) {
        // Trace: a preload is in flight with sShowOnLoad false; a show arrives and flips it to
        // true, so the pending callback shows the ad. A second show then finds both flags true and
        // gets false at once. A preload arriving during any load does nothing.
        if (sLoading) {
            if (autoShow && sShowOnLoad) {
                notifyAdComplete(false);
            } else if (autoShow) {
                sShowOnLoad = true;
            }
            return;
        }
        if (!sInitialized) {
            if (autoShow) {
                notifyAdComplete(false);
            }
            return;
        }
        ensureAdNative(activity);
        if (sTapAdNative == null) {
            if (autoShow) {
                notifyAdComplete(false);
            }
            return;
        }

        String spaceIdStr = readString(R.string.dirichlet_reward_space_id, "");
        if (isPlaceholder(spaceIdStr)) {
            Log.e(TAG, "reward_space_id 未配置");
            if (autoShow) {
                notifyAdComplete(false);
            }
            return;
        }

        long spaceId;
        try {
            spaceId = Long.parseLong(spaceIdStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "reward_space_id 无效: " + spaceIdStr);
            if (autoShow) {
                notifyAdComplete(false);
            }
            return;
        }

        // A missing or non-numeric amount falls back to 1.
        int rewardAmount = 1;
        try {
            rewardAmount = Integer.parseInt(readString(R.string.dirichlet_reward_amount, "1"));
        } catch (NumberFormatException ignored) {
        }

        // State is set before the request so the callbacks see the right mode. Disposing here
        // discards any unshown preload.
        sLoading = true;
        sShowOnLoad = autoShow;
        sRewardVerified = false;
        disposeRewardAd();

        AdRequest request = new AdRequest.Builder()
            .withSpaceId(spaceId)
            .withRewardName(readString(R.string.dirichlet_reward_name, "奖励"))
            .withRewardAmount(rewardAmount)
            .withUserId(sUserId)
            .build();

        sTapAdNative.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Clearing sLoading lets later requests start a new load; only a pending show is
                // told of the failure.
                sLoading = false;
                Log.e(TAG, "激励视频加载失败 code=" + code + " msg=" + message);
                if (sShowOnLoad) {
                    notifyAdComplete(false);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd) {
                sLoading = false;
                sRewardVideoAd = rewardVideoAd;
                Log.i(TAG, "激励视频加载成功");
                // sShowOnLoad is read at callback time, so a show that joined a preload is
                // honoured here.
                if (sShowOnLoad) {
                    showLoadedRewardVideo(activity, rewardVideoAd);
                }
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd rewardVideoAd) {
                // Uses the autoShow captured at request time rather than sShowOnLoad, and skips
                // showing while a show is running.
                sRewardVideoAd = rewardVideoAd;
                Log.d(TAG, "激励视频素材缓存完成");
                if (autoShow && !sShowing) {
                    showLoadedRewardVideo(activity, rewardVideoAd);
                }
            }
        });
    }

    /**
     * Callable from any thread; the eval itself is posted to the GL thread. Without an activity
     * the result is dropped with only a log.
     */
    private static void notifyAdComplete(final boolean rewarded) {
        final Cocos2dxActivity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.e(TAG, "AppActivity 为空，无法回调 JS");
            return;
        }

        final String callbackJs = buildGgLayerCallbackJs(rewarded);
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(callbackJs);
                } catch (Exception e) {
                    Log.e(TAG, "回调 JS 失败", e);
                }
            }
        });
    }

    private static void preloadRewardVideo(final AppActivity activity) {
        loadRewardVideo(activity, false);
    }

    /**
     * Falls back to the default when there is no activity, the lookup returns null, or it throws,
     * for example for an unknown resource id.
     */
    private static String readString(int resId, String defaultValue) {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            return defaultValue;
        }
        try {
            String value = activity.getString(resId);
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    private static void showLoadedRewardVideo(final AppActivity activity, TapRewardVideoAd rewardVideoAd) {
        // A null ad or a show already running reports a non-rewarded completion at once.
        if (rewardVideoAd == null || sShowing) {
            notifyAdComplete(false);
            return;
        }
        sShowing = true;
        // The listener is attached before the show call so that every callback from this show
        // reaches it.
        rewardVideoAd.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdClick(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频被点击");
            }

            @Override
            public void onAdClose(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频关闭 rewardVerified=" + sRewardVerified);
                sShowing = false;
                disposeRewardAd();
                notifyAdComplete(sRewardVerified);
                preloadRewardVideo(activity);
            }

            @Override
            public void onAdShow(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频开始展示");
            }

            @Override
            public void onAdValidShow(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频有效曝光");
            }

            @Override
            public void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount,
                                       String rewardName, int code, String errorMsg) {
                Log.i(TAG, "激励验证 rewardVerify=" + rewardVerify + " code=" + code + " msg=" + errorMsg);
                // Skip and video error later force false, so whichever of these callbacks runs
                // last before close decides the result.
                sRewardVerified = rewardVerify;
            }

            @Override
            public void onSkippedVideo(TapRewardVideoAd ad) {
                Log.w(TAG, "用户跳过激励视频");
                sRewardVerified = false;
            }

            @Override
            public void onVideoComplete(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频播放完成");
            }

            @Override
            public void onVideoError(TapRewardVideoAd ad) {
                Log.e(TAG, "激励视频播放出错");
                sRewardVerified = false;
            }
        });

        try {
            // A throwing show is handled like a close without reward, including the preload that
            // follows.
            rewardVideoAd.showRewardVideoAd(activity);
        } catch (Exception e) {
            Log.e(TAG, "展示激励视频失败", e);
            sShowing = false;
            disposeRewardAd();
            notifyAdComplete(false);
            preloadRewardVideo(activity);
        }
    }

    /**
     * Entry point for a show request. Without an activity, or outside taptap mode, JS gets false
     * right away.
     */
    public static void showRewardedAd(final AppActivity activity) {
        if (activity == null) {
            notifyAdComplete(false);
            return;
        }
        if (!isTapAdMode()) {
            Log.w(TAG, "当前非 taptap 模式，无法展示真实广告");
            notifyAdComplete(false);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // init runs at once here, on the UI thread (it may start a preload). sInitialized
                // is still false just below when it failed.
                if (!sInitialized) {
                    init(activity, sUserId);
                }
                if (!sInitialized) {
                    notifyAdComplete(false);
                    return;
                }
                // A repeat request during a show returns without notifying JS; the running show
                // reports when it closes.
                if (sShowing) {
                    Log.w(TAG, "激励视频展示中，忽略重复请求");
                    return;
                }
                // A preloaded ad is shown directly. Otherwise a load is started, or the preload in
                // flight is waited for, that shows the ad once it arrives.
                if (sRewardVideoAd != null) {
                    showLoadedRewardVideo(activity, sRewardVideoAd);
                    return;
                }
                loadRewardVideo(activity, true);
            }
        });
    }
}
