/*
 * Tests MRAIDWebView's JavaScript bridge through the object Robolectric's ShadowWebView recorded
 * under BRIDGE_NAME. listen registers a game callback and a mute listener that log to heard. One
 * test calls the bridge from another thread and checks the callbacks once the main looper is
 * idled. The other loads a page and checks the MRAID shim was evaluated, which exit URLs pass, and
 * what release and close do.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The playable page's bridge: what the page's script calls reaches the screen, and the page gets mraid. */
@RunWith(RobolectricTestRunner.class)
public class PlayableBridgeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MRAIDWebView view = new MRAIDWebView(activity, null);
    private final List<String> heard = new ArrayList<>();

    private MraidInterface bridge() {
        // Reads back the object the view added as a JavaScript interface, so tests call it as the
        // page script would.
        return (MraidInterface) shadowOf(view).getJavascriptInterface(MRAIDWebView.BRIDGE_NAME);
    }

    private void listen() {
        view.setGameLifeCircleInterface(new GameCallback() {
            @Override
            public void onGameReady() {
                heard.add("ready");
            }

            @Override
            public void onGameEnd() {
                heard.add("end");
            }

            @Override
            public void onInstall() {
                heard.add("install");
            }

            @Override
            public void onRenderFail() {
                heard.add("renderFail");
            }
        });
        view.setMuteListener(muted -> heard.add("muted=" + muted));
    }

    @Test
    public void theGameSignalsAndTheSoundReachTheScreen() throws Exception {
        listen();
        MraidInterface bridge = bridge();
        // the page's script calls from its own thread
        Thread script = new Thread(() -> {
            bridge.onGameReady();
            bridge.superHtmlGameReady();
            bridge.onGameEnd();
            bridge.superHtmlGameEnd();
            bridge.onInstall();
            bridge.superHtmlDownload();
            bridge.onRenderFail();
            bridge.onAudioVolumeChange(0f);
            bridge.onAudioVolumeChange(0.6f);
        });
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Each game signal has two bridge entry points that give the same callback; a volume of 0
        // reports muted=true and 0.6 reports muted=false.
        assertEquals(List.of("ready", "ready", "end", "end", "install", "install", "renderFail", "muted=true",
                "muted=false"), heard);
    }

    @Test
    public void theLoadedPageGetsMraidAndTheScreenCanCutItOff() {
        listen();
        ShadowWebView page = shadowOf(view);
        // Makes the shadow fire the page-load client callbacks on the next loadUrl, so the work
        // done on page finish runs.
        page.performSuccessfulPageLoadClientCallbacks();
        view.loadUrl("http://127.0.0.1/materials/playable.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MRAIDWebView.MRAID_SHIM, page.getLastEvaluatedJavascript());
        assertTrue(page.getLastEvaluatedJavascriptCallback() instanceof MraidReadyCallback);

        // only web links leave the page through the exit API
        assertTrue(bridge().googleExitApiValidateExit("https://example.com/exit"));
        assertFalse(bridge().googleExitApiValidateExit("intent://x#Intent;end"));

        // The bridge is taken before release, to show that the old object no longer forwards calls
        // afterwards.
        MraidInterface bridge = bridge();
        view.release();
        assertNull(page.getJavascriptInterface(MRAIDWebView.BRIDGE_NAME));
        bridge.onGameReady();
        // After release, the old bridge's onGameReady reaches no listener.
        assertTrue(heard.isEmpty());

        bridge.close();
        // close still finishes the activity after release.
        assertTrue(activity.isFinishing());
    }
}
