/*
 * Runs a playable reward ad from the game's show call. Space 1000052's served ads are swapped for
 * chosen entries of the server's ads list, picked by track id, and the stub activity is built from
 * the started intent. The page's MRAID bridge is called from other threads and the main looper's
 * clock is stepped to check the countdown, the download drawer, the reward and the close.
 * TapAdHelper's static fields are saved and cleared by reflection and, with the space's ad list,
 * restored in finally.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.cocos2dx.javascript.RewardVideoJobTest.loads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.MraidInterface;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Playable_Portrait_Activity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import host.AdServer;

/** A playable reward ad from the game's show: the page's game, the countdown's reward, close, and the script told. */
@RunWith(RobolectricTestRunner.class)
public class PlayableJobTest {

    /**
     * Linear search by track_id; an unknown id fails the test with the id as the message.
     */
    private static JSONObject ad(AdServer server, String trackId) throws Exception {
        JSONArray ads = server.data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getString("track_id").equals(trackId)) {
                return ads.getJSONObject(i);
            }
        }
        throw new AssertionError(trackId);
    }

    /** TapAdHelper's loaded ad and show state are statics that tests share: none while this test runs, then back. */
    private static Object[] helperState(Object[] values) throws Exception {
        // The names must match TapAdHelper's fields exactly, or getDeclaredField throws.
        String[] names = {"sRewardVideoAd", "sShowing", "sLoading"};
        Object[] found = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            Field field = TapAdHelper.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            found[i] = field.get(null);
            // With null values, boolean fields are reset to false and the others to null;
            // otherwise values[i] is restored in the same order. The earlier values are returned
            // so the caller can put them back.
            field.set(null, values != null ? values[i] : field.getType() == boolean.class ? (Object) false : null);
        }
        return found;
    }

    @Test
    public void thePlayedGameRewardsAfterTheCountdownAndALandscapeAdGetsTheLandscapeScreen() throws Exception {
        AdServer server = AdServer.start();
        JSONObject spaces = server.data.getJSONObject("spaces");
        Object standardAds = spaces.get("1000052");
        Object[] found = helperState(null);
        try {
            playable(server, spaces, standardAds);
        } finally {
            spaces.put("1000052", standardAds);
            helperState(found);
        }
    }

    private void playable(AdServer server, JSONObject spaces, Object standardAds) throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        // The space now serves only the portrait playable ad.
        spaces.put("1000052", new JSONArray().put(ad(server, "track-4001")));
        AppActivity.initTapAd("player-1");
        waitFor(() -> loads() == 1);
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.showRewardedAd();
        // getNextStartedActivity gives null until the show starts a screen, so waitFor keeps
        // polling.
        Intent screen = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Stub_Playable_Portrait_Activity.class.getName(), screen.getComponent().getClassName());

        ActivityController<Stub_Playable_Portrait_Activity> controller =
                Robolectric.buildActivity(Stub_Playable_Portrait_Activity.class, screen).setup();
        Stub_Playable_Portrait_Activity playable = controller.get();
        // The countdown starts at 10 seconds.
        assertEquals("试玩 10 秒后可获得奖励", playable.countDownText.getText().toString());
        MraidInterface bridge = (MraidInterface) shadowOf(playable.webView).getJavascriptInterface(MRAIDWebView.BRIDGE_NAME);
        // a download signal before the game is ready has no drawer to click yet
        Thread page = new Thread(() -> {
            bridge.superHtmlDownload();
            bridge.onGameReady();
        });
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(View.VISIBLE, playable.drawerView.getVisibility());
        // After 4.5 s the text reads 6.
        assertEquals("试玩 6 秒后可获得奖励", playable.countDownText.getText().toString());
        // 12.5 s in total are past the 10 s countdown, so the reward is granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("已获得奖励", playable.countDownText.getText().toString());
        assertEquals(View.VISIBLE, playable.completeView.getVisibility());
        // the game then ends too: its show was reported at the ready, and is not again
        page = new Thread(bridge::onGameEnd);
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();

        // the next ad is the landscape one; close tells the script the reward
        spaces.put("1000052", new JSONArray().put(ad(server, "track-4002")));
        // Tapping skip closes the screen.
        playable.skipText.performClick();
        assertTrue(playable.isFinishing());
        controller.pause().stop().destroy();
        // The script is told the ad completed with the reward.
        waitFor(() -> Cocos2dxJavascriptJavaBridge.scripts.stream().anyMatch(s -> s.contains("onNativeAdComplete(true)")));
        waitFor(() -> loads() == 2);
        AppActivity.showRewardedAd();
        screen = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        // The standard ads are restored once the landscape screen has started, so later loads get
        // them.
        spaces.put("1000052", standardAds);
        // The landscape ad gets the landscape playable screen.
        assertEquals(Stub_Playable_Landscape_Activity.class.getName(), screen.getComponent().getClassName());

        // the page closes the ad it has shown
        ActivityController<Stub_Playable_Landscape_Activity> landscape =
                Robolectric.buildActivity(Stub_Playable_Landscape_Activity.class, screen).setup();
        MraidInterface landscapeBridge =
                (MraidInterface) shadowOf(landscape.get().webView).getJavascriptInterface(MRAIDWebView.BRIDGE_NAME);
        // The page reports ready and then closes itself, before any reward.
        landscapeBridge.onGameReady();
        landscapeBridge.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(landscape.get().isFinishing());
        landscape.pause().stop().destroy();
        // Exactly one completion without a reward, from this close.
        waitFor(() -> Cocos2dxJavascriptJavaBridge.scripts.stream().filter(s -> s.contains("onNativeAdComplete(false)")).count() == 1);
        // the ad loaded after close, with nothing left in flight
        waitFor(() -> loads() == 3);
        // The first ad's view was reported once, although its game both became ready and ended.
        assertEquals(1, server.log.stream().filter(line -> line.startsWith("GET /monitor/view?track_id=track-4001 ")).count());
    }
}
