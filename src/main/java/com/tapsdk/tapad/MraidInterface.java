/*
 * Connects a playable MRAID ad running in a WebView to native Android behaviour, with each
 * @JavascriptInterface method callable from page script. When a tracker is set, API calls build an
 * event map from its request id, track id and ad type and send it through EventTracker. Volume and
 * exposure callbacks also store the new value on the tracker, so the next event can report the
 * previous one. Game lifecycle calls go to gameCallback when one is set. Work that touches the
 * activity or the WebView is posted with runOnUiThread, and URLs open through ACTION_VIEW intents
 * limited to browsable handlers.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.log.TapADLogger;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * MRAID 3.0 接口实现
 */
public final class MraidInterface {
    
    /**
     * Accepts a JavaScript identifier or a dotted path of identifiers: "window.onExit" matches,
     * while "foo()" or "a;b" do not. The check matters because googleExitApiSetExitCallback
     * splices the name straight into script text.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    
    /**
     * Both are fixed at construction. The activity supplies the UI thread, resources, intents and
     * finish; the WebView is only used to evaluate the exit callback script.
     */
    public final Activity activity;
    public final WebView webView;

    /**
     * Optional collaborators assigned after construction. Every use is null-checked, so leaving
     * one null turns off that kind of reporting or notification without errors.
     */
    public GameCallback gameCallback;
    public H5MraidEventTracker tracker;
    public MRAIDWebView.MuteListener muteListener;
    
    public MraidInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
    
    /**
     * Records an api_method "close" event, then finishes the activity. If tracking throws, the
     * exception is logged and the close still goes ahead.
     */
    @JavascriptInterface
    public void close() {
        
        // 跟踪 mraid_api_call
        if (tracker != null) {
                try {
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("request_id", tracker.requestId);
                    eventData.put("track_id", tracker.trackId);
                    eventData.put("ad_type", tracker.adType);
                    eventData.put("api_method", "close");
                    EventTracker.getInstance().track("f5bd3c3e", eventData);
                } catch (Exception e) {
                    TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
                }
        }

        // Posted to the UI thread because script calls reach this object on the WebView's bridge
        // thread, not the main thread.
        activity.runOnUiThread(this::closeActivity);
    }
    
    /**
     * Adds expand_url only when the URL is non-null. A null or empty URL still records the event
     * but does nothing else. Otherwise it delegates to open, which records a second event with
     * api_method "open".
     */
    @JavascriptInterface
    public void expand(String url) {
        
        // 跟踪 mraid_api_call
        if (tracker != null) {
                try {
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("request_id", tracker.requestId);
                    eventData.put("track_id", tracker.trackId);
                    eventData.put("ad_type", tracker.adType);
                    eventData.put("api_method", "expand");
                    if (url != null) {
                        eventData.put("expand_url", url);
                    }
                    EventTracker.getInstance().track("f5bd3c3e", eventData);
                } catch (Exception e) {
                    TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
                }
        }

        if (url != null && !url.isEmpty()) {
            open(url);
        }
    }
    
    /**
     * Returns a constant JSON string that reports MRAID version 3.0 on every call.
     */
    @JavascriptInterface
    public String getEnvironmentDetails() {
        return "{\"version\":\"3.0\",\"sdk\":\"PlayableDemo\",\"sdkVersion\":\"1.0\"}";
    }
    
    /**
     * Rebuilt on each call from the current display metrics. For example, a 1080x2340 screen gives
     * {"width":1080,"height":2340,"useCustomClose":false,"isModal":true}; the two flags are
     * constant.
     */
    @JavascriptInterface
    public String getExpandProperties() {
        return "{\"width\":" + activity.getResources().getDisplayMetrics().widthPixels + 
               ",\"height\":" + activity.getResources().getDisplayMetrics().heightPixels + 
               ",\"useCustomClose\":false,\"isModal\":true}";
    }

    /**
     * Returns the constant "-1" no matter where the device is.
     */
    @JavascriptInterface
    public String getLocation() {
        return "-1";
    }

    /**
     * Always reports full volume, 1, even after onAudioVolumeChange has stored a lower value on
     * the tracker.
     */
    @JavascriptInterface
    public double getCurrentAudioVolume() {
        return 1;
    }
    
    /**
     * Swaps the new volume into tracker.volumePercentage and reports the old value as
     * previous_volume. For example, calls with 0.5 and then 0 make the second event carry 0 and
     * 0.5, both widened to double. The mute listener is told muted when volume <= 0, even when no
     * tracker is set.
     */
    @JavascriptInterface
    public void onAudioVolumeChange(float volume) {
        
        // 跟踪 mraid_audio_volume_change
        if (tracker != null) {
                try {
                    float previousVolume = tracker.volumePercentage;
                    tracker.volumePercentage = volume;
                    
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("request_id", tracker.requestId);
                    eventData.put("track_id", tracker.trackId);
                    eventData.put("ad_type", tracker.adType);
                    eventData.put("volume_percentage", (double) volume);
                    eventData.put("previous_volume", (double) previousVolume);
                    EventTracker.getInstance().track("d86e024e", eventData);
                } catch (Exception e) {
                    TapADLogger.e("H5MraidEventTracker: Error tracking mraid_audio_volume_change", e);
                }
        }
        if (muteListener != null) {
            muteListener.onMuteChanged(volume <= 0);
        }
    }
    
    /**
     * Same swap-and-report pattern as the volume callback, using tracker.exposedPercentage. Calls
     * with 0.3 and then 1.0 make the second event carry 1.0 with previous_percentage 0.3.
     */
    @JavascriptInterface
    public void onExposureChange(float exposedPercentage) {
        
        // 跟踪 mraid_exposure_change
        if (tracker != null) {
                try {
                    float previousPercentage = tracker.exposedPercentage;
                    tracker.exposedPercentage = exposedPercentage;
                    
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("request_id", tracker.requestId);
                    eventData.put("track_id", tracker.trackId);
                    eventData.put("ad_type", tracker.adType);
                    eventData.put("exposed_percentage", (double) exposedPercentage);
                    eventData.put("previous_percentage", (double) previousPercentage);
                    EventTracker.getInstance().track("a152f840", eventData);
                } catch (Exception e) {
                    TapADLogger.e("H5MraidEventTracker: Error tracking mraid_exposure_change", e);
                }
        }
    }
    
    /**
     * The URL goes into the event map as given, null included, which HashMap allows. The actual
     * open runs on the UI thread, where openUrl handles failures.
     */
    @JavascriptInterface
    public void open(String url) {
        
        // 跟踪 mraid_api_call
        if (tracker != null) {
                try {
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("request_id", tracker.requestId);
                    eventData.put("track_id", tracker.trackId);
                    eventData.put("ad_type", tracker.adType);
                    eventData.put("api_method", "open");
                    eventData.put("open_url", url);
                    EventTracker.getInstance().track("f5bd3c3e", eventData);
                } catch (Exception e) {
                    TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
                }
        }

        activity.runOnUiThread(() -> openUrl(url));
    }
    
    @JavascriptInterface
    public void onMraidReady() {
        // MRAID 环境就绪
    }
    
    /**
     * Forwards the page's render-failure signal to the game callback when one is set.
     */
    @JavascriptInterface
    public void onRenderFail() {
        showToast("❌ 监听到渲染失败调用");
        if (gameCallback != null) {
            gameCallback.onRenderFail();
        }
    }
    
    @JavascriptInterface
    public void onInstall() {
        showToast("📱 监听到安装游戏调用");
        if (gameCallback != null) {
            gameCallback.onInstall();
        }
    }
    
    @JavascriptInterface
    public void onGameRetry() {
        showToast("🔄 监听到游戏重试调用");
    }
    
    @JavascriptInterface
    public void onGameReady() {
        showToast("🎯 监听到游戏准备就绪调用");
        if (gameCallback != null) {
            gameCallback.onGameReady();
        }
    }
    
    @JavascriptInterface
    public void onGameEnd() {
        showToast("🎮 监听到游戏结束调用");
        if (gameCallback != null) {
            gameCallback.onGameEnd();
        }
    }
    
    @JavascriptInterface
    public void onGameClose() {
        showToast("🚪 监听到游戏关闭调用");
    }
    
    /**
     * Records the video URL with api_method "playVideo", then hands it to openVideoUrl on the UI
     * thread.
     */
    @JavascriptInterface
    public void playVideo(String url) {
        
        // 跟踪 mraid_api_call
        if (tracker != null) {
                try {
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("request_id", tracker.requestId);
                    eventData.put("track_id", tracker.trackId);
                    eventData.put("ad_type", tracker.adType);
                    eventData.put("api_method", "playVideo");
                    eventData.put("video_url", url);
                    EventTracker.getInstance().track("f5bd3c3e", eventData);
                } catch (Exception e) {
                    TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
                }
        }

        activity.runOnUiThread(() -> openVideoUrl(url));
    }
    
    @JavascriptInterface
    public void storePicture(String url) {
        activity.runOnUiThread(() -> {
        });
    }
    
    @JavascriptInterface
    public void setExpandProperties(String jsonConfig) {
    }
    
    /**
     * Tracks api_method "unload" and finishes the activity the same way close does.
     */
    @JavascriptInterface
    public void unload() {
        
        // 跟踪 mraid_api_call
        if (tracker != null) {
                try {
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("request_id", tracker.requestId);
                    eventData.put("track_id", tracker.trackId);
                    eventData.put("ad_type", tracker.adType);
                    eventData.put("api_method", "unload");
                    EventTracker.getInstance().track("f5bd3c3e", eventData);
                } catch (Exception e) {
                    TapADLogger.e("H5MraidEventTracker: Error tracking mraid_api_call", e);
                }
        }

        activity.runOnUiThread(this::finishActivity);
    }
    
    /**
     * An alternate entry point that leads to the same gameCallback.onGameReady as onGameReady.
     */
    @JavascriptInterface
    public void superHtmlGameReady() {
        showToast("游戏准备就绪");
        if (gameCallback != null) {
            gameCallback.onGameReady();
        }
    }
    
    /**
     * An alternate entry point that leads to the same gameCallback.onGameEnd as onGameEnd.
     */
    @JavascriptInterface
    public void superHtmlGameEnd() {
        showToast("游戏结束");
        if (gameCallback != null) {
            gameCallback.onGameEnd();
        }
    }
    
    /**
     * An alternate entry point that leads to gameCallback.onInstall, like onInstall.
     */
    @JavascriptInterface
    public void superHtmlDownload() {
        showToast("游戏下载");
        if (gameCallback != null) {
            gameCallback.onInstall();
        }
    }
    
    // Google MRAID exit API support
    @JavascriptInterface
    public String googleExitApiGetExitUrl() {
        // 返回退出跳转 URL
        return SdkConstants.API_BASE_URL + SdkConstants.EXIT_PATH;
    }
    
    // Google MRAID exit API support - 上报退出事件（空实现）
    @JavascriptInterface
    public void googleExitApiReportExit(String reason) {
    }
    
    @JavascriptInterface
    public boolean googleExitApiValidateExit(String exitUrl) {
        // Validate exit URL for security
        try {
            if (exitUrl == null || exitUrl.isEmpty()) {
                return false;
            }
            
            // Basic URL validation
            Uri uri = Uri.parse(exitUrl);
            String scheme = uri.getScheme();
            
            // Only allow HTTP/HTTPS schemes for security
            return "http".equals(scheme) || "https".equals(scheme);
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Error validating exit URL: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Returns a constant JSON policy whose allowed schemes match the two accepted by
     * googleExitApiValidateExit.
     */
    @JavascriptInterface
    public String googleExitApiGetExitPolicy() {
        // 返回 exit 策略配置
        return "{" +
                "\"allowedSchemes\":[\"http\",\"https\"]," +
                "\"requiresUserGesture\":true," +
                "\"trackingEnabled\":true," +
                "\"maxRedirects\":3" +
                "}";
    }
    
    @JavascriptInterface
    public void googleExitApiTrackExit(String exitUrl, String userAction) {
        // 跟踪 exit 事件
        try {
            // 记录 exit 事件
            String exitData = "{" +
                    "\"type\":\"" + exitUrl + "\"," +
                    "\"data\":\"" + userAction + "\"," +
                    "\"timestamp\":" + System.currentTimeMillis() +
                    "}";
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Error tracking exit: " + e.getMessage(), e);
        }
    }
    
    /**
     * Null, empty or pattern-failing names are ignored without notice. A valid name is invoked
     * only if it resolves to a function in the page, with {status: 'callback_set'} as its
     * argument.
     */
    @JavascriptInterface
    public void googleExitApiSetExitCallback(String callbackName) {
        // 设置 exit 回调函数
        if (callbackName != null && !callbackName.isEmpty()
                && CALLBACK_NAME_PATTERN.matcher(callbackName).matches()) {
            // 注册回调函数到 WebView
            String callbackCode = "if(typeof " + callbackName + " === 'function') { " +
                    callbackName + "({status: 'callback_set'}); }";
            // WebView 方法须在主线程调用
            activity.runOnUiThread(() -> webView.evaluateJavascript(callbackCode, null));
        }
    }
    
    /**
     * Tracks only when both the tracker and userAction are non-null, and a tracking failure is
     * logged without blocking the exit. The exit itself always runs: exitData is passed as the URL
     * to open and userAction as the options.
     */
    @JavascriptInterface
    public void googleExitApiExit(String exitData, String userAction) {
        // 记录 exit 事件统计
        if (tracker != null && userAction != null) {
            try {
                tracker.trackGoogleExitApi(userAction, exitData);
            } catch (Exception e) {
                TapADLogger.e("MRAIDInterface: Error tracking Google Exit API", e);
            }
        }
        
        activity.runOnUiThread(() -> {
            exitWithUrl(exitData, userAction);
        });
    }
    
    @JavascriptInterface
    public void showToast(String message) {
        activity.runOnUiThread(() -> {
        });
    }
    
    /**
     * Finishes the host activity; callers must already be on the UI thread.
     */
    private void closeActivity() {
        activity.finish();
    }
    
    /**
     * Must run on the UI thread. Any exception from parsing or starting the intent, such as no
     * installed app handling it, is logged and shown as a short toast, and the activity stays
     * open.
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            restrictToBrowsable(intent);
            activity.startActivity(intent);
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Error opening URL: " + url, e);
            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void finishActivity() {
        activity.finish();
    }
    
    /**
     * CATEGORY_BROWSABLE limits resolution to activities that declare they can be opened from
     * links. Clearing the component and selector stops an explicit target from bypassing that
     * filter. Callers apply it after setting the data and before startActivity.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }
    
    /**
     * Steps run in a fixed order: report, open the URL if one is given, then finish. A null or
     * empty URL just finishes. If startActivity throws, finish is skipped, so the activity stays
     * open and shows a toast.
     */
    private void exitWithUrl(String exitUrl, String options) {
        try {
            // 上报退出事件
            googleExitApiReportExit(options);
            
            if (exitUrl != null && !exitUrl.isEmpty()) {
                // 打开退出 URL
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exitUrl));
                restrictToBrowsable(intent);
                activity.startActivity(intent);
            }
            
            // 关闭当前 Activity
            activity.finish();
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Google Exit API error: " + e.getMessage(), e);
            Toast.makeText(activity, "退出失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openVideoUrl(String videoUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoUrl), "video/*");
            restrictToBrowsable(intent);
            activity.startActivity(intent);
        } catch (Exception e) {
            TapADLogger.e("MRAIDInterface: Error playing video: " + videoUrl, e);
            Toast.makeText(activity, "无法播放视频", Toast.LENGTH_SHORT).show();
        }
    }
}
