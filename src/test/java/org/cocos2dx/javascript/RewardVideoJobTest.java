package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import host.AdServer;

/** The rewarded video shown: the screen plays the ad's video, counts down to the reward, and its close tells the script. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoJobTest {

    /**
     * This is the activity whose started intents show() reads. Each test sets it before its first
     * show.
     */
    static AppActivity app;

    /**
     * TapAdHelper keeps its loaded ad and whether one shows in statics, which tests share: this test starts with no
     * ad and none showing, and leaves them as it found them.
     */
    private static final Map<Field, Object> found = new HashMap<>();

    /**
     * This must be called with false before true in the same test: the restore writes back what
     * the save stored, and writing null into a boolean field throws.
     */
    static void helperState(boolean restore) throws Exception {
        for (String name : new String[] {"sRewardVideoAd", "sShowing", "sLoading"}) {
            Field field = TapAdHelper.class.getDeclaredField(name);
            // The fields are private.
            field.setAccessible(true);
            if (restore) {
                field.set(null, found.get(field));
            } else {
                found.put(field, field.get(null));
                // A primitive field cannot take null, so booleans are reset to false.
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
    }

    /** Lets time pass on the main looper in small steps, giving the background senders their turn. */
    static void pass(long millis) throws InterruptedException {
        // Time passes in 100 ms steps, rounded up: pass(150) idles 200 ms.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Looper time is simulated; this short real sleep lets background threads run.
            Thread.sleep(5);
        }
    }

    static long loads() {
        return ShadowLog.getLogsForTag("TapAdHelper").stream().filter(item -> item.msg.contains("激励视频加载成功")).count();
    }

    /** Shows the loaded ad; the screen that it starts comes up as the system brings it up. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Stub_Standard_Portrait_Activity> show(long loaded) throws Exception {
        // Waiting for the given number of successful loads means the show finds a loaded ad
        // instead of joining a load.
        RewardAdLoadJobTest.waitFor(() -> loads() == loaded);
        AppActivity.showRewardedAd();
        Intent intent = RewardAdLoadJobTest.waitFor(() -> shadowOf(app).getNextStartedActivity());
        Class<? extends Stub_Standard_Portrait_Activity> screen =
                (Class<? extends Stub_Standard_Portrait_Activity>) Class.forName(intent.getComponent().getClassName());
        // The screen is built from the started intent, as the system would, and given window
        // focus.
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
    }

    static String closed(ActivityController<? extends Stub_Standard_Portrait_Activity> screen) throws Exception {
        pass(100);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Each call takes the oldest script message, so consecutive closes read their results in
        // order.
        return RewardAdLoadJobTest.waitFor(() -> Cocos2dxJavascriptJavaBridge.scripts.isEmpty() ? null
                : Cocos2dxJavascriptJavaBridge.scripts.remove(0));
    }

    @Test
    public void theRewardThenCloseTellsTheScriptTrueAndASkipBeforeTheRewardFalse() throws Exception {
        AdServer server = AdServer.start();
        helperState(false);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.initTapAd("player-1");

        ActivityController<? extends Stub_Standard_Portrait_Activity> screen = show(1);
        Stub_Standard_Portrait_Activity activity = screen.get();
        pass(3000);
        // The range 10 to 13 allows for timing after about 3 s of a countdown to the reward.
        assertTrue(activity.countdownTextView.getText().toString().matches("1[0-3] 秒后可获得奖励"));
        assertEquals("星空农场", ((TextView) activity.findViewById(R.id.portraitTitleTextView)).getText().toString());
        assertEquals("查看详情", activity.portraitBannerView.interactionTextView.getText().toString());
        pass(13000);
        assertEquals("已获得奖励", activity.countdownTextView.getText().toString());
        assertEquals("关闭", activity.skipTextView.getText().toString());
        // Monitor calls arrive on server threads, so the test waits for both lines.
        RewardAdLoadJobTest.waitFor(() -> server.log.contains(
                "GET /monitor/video?track_id=track-1001&duration=15000&finished=1&is_finished=1 0 bytes -> 200")
                && server.log.contains("GET /monitor/view?track_id=track-1001 0 bytes -> 200"));
        activity.skipLayout.performClick();
        assertTrue(closed(screen).contains("Cls.onNativeAdComplete(true)"));

        // the ad loaded again after the close: a skip before the reward asks first, and closing then gets nothing
        screen = show(2);
        pass(3000);
        screen.get().skipLayout.performClick();
        pass(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(closed(screen).contains("Cls.onNativeAdComplete(false)"));
        // The load that this close starts must finish before the statics are restored.
        RewardAdLoadJobTest.waitFor(() -> loads() == 3);
        helperState(true);
    }

    /** A game in landscape gets the landscape screen, with the same job. */
    @Test
    @Config(qualifiers = "land")
    public void aLandscapeGameGetsTheLandscapeScreenAndTheRewardThenCloseTellsTheScriptTrue() throws Exception {
        AdServer.start();
        helperState(false);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.initTapAd("player-1");

        ActivityController<? extends Stub_Standard_Portrait_Activity> screen = show(1);
        // This cast fails if a portrait screen was started.
        Stub_Standard_Landscape_Activity activity = (Stub_Standard_Landscape_Activity) screen.get();
        pass(3000);
        assertEquals("查看详情", activity.landscapeBannerView.interactionText.getText().toString());
        // "load more" in the close dialog: the next ad comes on a landscape screen of its own, and this one goes
        activity.skipLayout.performClick();
        pass(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent next = RewardAdLoadJobTest.waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Stub_Standard_Landscape_Activity.class.getName(), next.getComponent().getClassName());
        // This gives the old screen time to finish after the next one starts.
        pass(400);
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(Stub_Standard_Landscape_Activity.class, next).setup().windowFocusChanged(true);
        activity = (Stub_Standard_Landscape_Activity) screen.get();
        // 16 s runs the countdown past the reward.
        pass(16000);
        assertEquals("关闭", activity.skipTextView.getText().toString());
        activity.skipLayout.performClick();
        assertTrue(closed(screen).contains("Cls.onNativeAdComplete(true)"));
        RewardAdLoadJobTest.waitFor(() -> loads() == 2);
        helperState(true);
    }
}
