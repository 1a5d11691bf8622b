package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayView;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import host.AdServer;

/** An ad with an animation overlay: it shows over the reward screen after its delay, holds the countdown, hides after its time, and the next ad reads its animation from the cache. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobTest {

    private static AppActivity app;

    /** TapAdHelper's statics, shared by tests: set to no ad and none showing, then restored. */
    private static final Map<Field, Object> found = new HashMap<>();

    private static void helperState(boolean restore) throws Exception {
        for (String name : new String[] {"sRewardVideoAd", "sShowing", "sLoading"}) {
            Field field = TapAdHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            if (restore) {
                field.set(null, found.get(field));
            } else {
                found.put(field, field.get(null));
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
    }

    private static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private static long loads() {
        return ShadowLog.getLogsForTag("TapAdHelper").stream().filter(item -> item.msg.contains("激励视频加载成功")).count();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Stub_Standard_Portrait_Activity> show(long loaded) throws Exception {
        RewardAdLoadJobTest.waitFor(() -> loads() == loaded);
        AppActivity.showRewardedAd();
        Intent intent = RewardAdLoadJobTest.waitFor(() -> shadowOf(app).getNextStartedActivity());
        Class<? extends Stub_Standard_Portrait_Activity> screen =
                (Class<? extends Stub_Standard_Portrait_Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
    }

    private static long fetches(AdServer server) {
        return server.log.stream().filter(line -> line.startsWith("GET /materials/overlay.json")).count();
    }

    @Test
    public void theOverlayShowsAfterItsDelayHoldsTheCountdownHidesAfterItsTimeAndIsCachedForTheNextAd() throws Exception {
        AdServer server = AdServer.start();
        JSONObject ad = server.data.getJSONObject("spaces").getJSONArray("1000052").getJSONObject(0);
        ad.put("lottie_overlay_json", server.data.getJSONObject("overlay").toString()); // show 2 s, hide 8 s
        long before = fetches(server);
        helperState(false);
        try {
            showTwoAds(server, before);
        } finally {
            ad.remove("lottie_overlay_json");
            helperState(true);
        }
    }

    private static void showTwoAds(AdServer server, long before) throws Exception {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.initTapAd("player-1");

        ActivityController<? extends Stub_Standard_Portrait_Activity> screen = show(1);
        Stub_Standard_Portrait_Activity activity = screen.get();
        LottieOverlayView overlay = activity.overlayController.overlayHost.overlayView;
        assertEquals(View.GONE, overlay.getVisibility());
        pass(2500);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String held = activity.countdownTextView.getText().toString();
        pass(3000);
        assertEquals(held, activity.countdownTextView.getText().toString());
        pass(5000);
        assertEquals(View.GONE, overlay.getVisibility());
        pass(2000);
        assertTrue(!held.equals(activity.countdownTextView.getText().toString()));
        pass(15000);
        activity.skipLayout.performClick();
        pass(100);
        screen.pause().stop().destroy();

        screen = show(2);
        pass(2500);
        assertEquals(View.VISIBLE, screen.get().overlayController.overlayHost.overlayView.getVisibility());
        assertEquals(1, fetches(server) - before);
        pass(25000);
        screen.get().skipLayout.performClick();
        pass(100);
        screen.pause().stop().destroy();
        RewardAdLoadJobTest.waitFor(() -> loads() == 3);
    }
}
