/*
 * Hosts a playable ad's web page with scripts enabled and a Java bridge exposed to it; at each
 * load finish it injects a script that builds the page-side objects on that bridge, and it records
 * load times for the show event. The setters hand the tracker, game callback and mute listener to
 * the bridge. release clears the bridge, after which those setters do nothing.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.GameCallback;
import com.tapsdk.tapad.H5MraidEventTracker;
import com.tapsdk.tapad.MainThread;
import com.tapsdk.tapad.MraidInterface;
import com.tapsdk.tapad.MraidReadyCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The playable ad's page. The page's script reaches {@link MraidInterface} as {@code MRAIDInterface}; when the page
 * has loaded, the {@code mraid} (MRAID 3.0) and {@code super_html} objects are put into it, both calling that
 * interface.
 */
public class MRAIDWebView extends WebView {

    /**
     * The name the page sees the bridge under; the shim reads the same window property and release
     * removes the same name.
     */
    public static final String BRIDGE_NAME = "MRAIDInterface";

    /** Defines window.mraid and window.super_html over the bridge, then fires mraid's "ready". */
    public static final String MRAID_SHIM = "(function(){if(window.mraid)return;var b=window." + BRIDGE_NAME + ";"
            + "var ls={},st='loading';function fire(e,a){(ls[e]||[]).slice().forEach(function(f){f.apply(null,a||[]);});}"
            + "window.mraid={getVersion:function(){return '3.0';},getState:function(){return st;},"
            + "isViewable:function(){return true;},getPlacementType:function(){return 'interstitial';},"
            + "addEventListener:function(e,f){(ls[e]=ls[e]||[]).push(f);if(e==='ready'&&st!=='loading')f();},"
            + "removeEventListener:function(e,f){ls[e]=(ls[e]||[]).filter(function(g){return g!==f;});},"
            + "open:function(u){b.open(u);},expand:function(u){b.expand(u||'');},close:function(){b.close();},"
            + "unload:function(){b.unload();},playVideo:function(u){b.playVideo(u);},"
            + "storePicture:function(u){b.storePicture(u);},"
            + "getExpandProperties:function(){return JSON.parse(b.getExpandProperties());},"
            + "setExpandProperties:function(p){b.setExpandProperties(JSON.stringify(p));},"
            + "getLocation:function(){return b.getLocation();},"
            + "getCurrentAudioVolume:function(){return b.getCurrentAudioVolume();},"
            + "getEnvironmentDetails:function(){return JSON.parse(b.getEnvironmentDetails());}};"
            + "window.super_html={download:function(){b.superHtmlDownload();},"
            + "game_ready:function(){b.superHtmlGameReady();},game_end:function(){b.superHtmlGameEnd();}};"
            + "st='default';b.onMraidReady();fire('ready');fire('stateChange',['default']);})();";

    /** The page's sound, as its volume changes tell. */
    public interface MuteListener {
        void onMuteChanged(boolean muted);
    }

    public H5MraidEventTracker mraidEventTracker;
    public MraidInterface bridge;
    public String renderType;
    /**
     * elapsedRealtime values in milliseconds; 0 until the first load starts or finishes.
     */
    public long loadStartedAt;
    public long loadFinishedAt;

    public MRAIDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start audio or video without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The context must be an Activity, or this cast throws.
        bridge = new MraidInterface((Activity) context, this);
        addJavascriptInterface(bridge, BRIDGE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                loadStartedAt = SystemClock.elapsedRealtime();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadFinishedAt = SystemClock.elapsedRealtime();
                // The callback receives the script's result.
                evaluateJavascript(MRAID_SHIM, new MraidReadyCallback(MRAIDWebView.this));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself, not of a sub-resource, is reported as a
                // render failure; the bridge check keeps a released view from calling out.
                if (request.isForMainFrame() && bridge != null && bridge.gameCallback != null) {
                    bridge.gameCallback.onRenderFail();
                }
            }
        });
    }

    public void setPlayableTrackingRenderType(String renderType) {
        this.renderType = renderType;
    }

    public void setEventTracker(H5MraidEventTracker tracker) {
        mraidEventTracker = tracker;
        if (bridge != null) {
            bridge.tracker = tracker;
        }
    }

    public void setGameLifeCircleInterface(GameCallback callback) {
        if (bridge != null) {
            bridge.gameCallback = callback;
        }
    }

    /** The listener hears each change on the main thread. */
    public void setMuteListener(MuteListener listener) {
        if (bridge != null) {
            // Wrapped so the listener always runs on the main thread, whatever thread the bridge
            // reports from.
            bridge.muteListener = muted -> MainThread.post(() -> listener.onMuteChanged(muted));
        }
    }

    /** The show event's page parameters: the render type and, once loaded, the page's load time. */
    public Map<String, Object> getPlayableAdShownParams() {
        Map<String, Object> params = new HashMap<>();
        if (renderType != null) {
            params.put("render_type", renderType);
        }
        // Both times must be set; a start at 1000 ms and a finish at 1850 ms give 850.
        if (loadFinishedAt > 0 && loadStartedAt > 0) {
            params.put("page_load_ms", loadFinishedAt - loadStartedAt);
        }
        return params;
    }

    /** The page can no longer reach the screen. */
    public void release() {
        // Together with clearing the bridge's callbacks below, this keeps the page from reaching
        // the screen after release.
        removeJavascriptInterface(BRIDGE_NAME);
        if (bridge != null) {
            bridge.gameCallback = null;
            bridge.muteListener = null;
            bridge = null;
        }
    }
}
