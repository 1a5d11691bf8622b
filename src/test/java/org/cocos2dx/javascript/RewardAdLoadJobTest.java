package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.AdEventHub;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import host.AdServer;

/** The rewarded video load, from the script's entry points through TapAdHelper and the SDK to the ad server and back. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdLoadJobTest {

    /** Pumps the main looper while background work runs, until the check gives a value (or true). */
    public static <T> T waitFor(Callable<T> check) throws Exception {
        // The 20 s deadline is checked only after a check fails, so the last check before the
        // deadline still gets its chance; a check that never succeeds fails the test rather than
        // hanging it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // Robolectric runs main-looper tasks only when told to, so callbacks that background
            // threads post to the main thread never run without this idle.
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            // Both null and false mean "not yet". Any other value, such as an Intent, is returned
            // as it is.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // This is real time, so background threads such as HTTP senders can make progress
            // between checks.
            Thread.sleep(20);
        }
    }

    private static boolean logged(String text) {
        // This matches a substring in any TapAdHelper message logged so far, so an earlier message
        // also counts.
        return ShadowLog.getLogsForTag("TapAdHelper").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void rewardAdLoadsFromTheServerAndASpaceWithoutAdsTellsTheScript() throws Exception {
        AdServer server = AdServer.start();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        JSONObject spaces = server.data.getJSONObject("spaces");
        // The space's ads are taken out so the server answers "no ad", and kept so they can be put
        // back below.
        JSONArray ads = (JSONArray) spaces.remove("1000052");

        // init preloads; a show while that load is in flight is told its failure, and one after it loads again:
        // the server has no ad for the space
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.initTapAd("player-1");
        AppActivity.showRewardedAd();
        // Waiting for the failed load means the second show starts a load of its own instead of
        // joining one in flight.
        waitFor(() -> logged("激励视频加载失败 code=103002"));
        AppActivity.showRewardedAd();
        waitFor(() -> Cocos2dxJavascriptJavaBridge.scripts.size() == 2);
        for (String script : Cocos2dxJavascriptJavaBridge.scripts) {
            assertTrue(script, script.contains("Cls.onNativeAdComplete(false)"));
        }
        // There are exactly two requests: the preload and the second show's load. The first show
        // made none.
        assertEquals(2, server.log.stream()
                .filter("POST /ad space=1000052 media=1000000 user=player-1 -> no ad"::equals).count());

        // with the ad back, a show loads it and starts the reward video screen with it
        spaces.put("1000052", ads);
        AppActivity.showRewardedAd();
        Intent screen = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("激励视频加载成功"));
        assertTrue(server.log.contains("POST /ad space=1000052 media=1000000 user=player-1 -> ad track-1001 \"星空农场\""));
        assertEquals("星空农场", ((AdInfo) screen.getParcelableExtra("data")).materialInfo.title);
        assertEquals(1000052, ((AdRequest) screen.getParcelableExtra("request")).spaceId);
        assertNotNull(AdEventHub.listeners.get(screen.getIntExtra("c_id", Integer.MIN_VALUE)));

        // a show while a preload is in flight shows the preload's ad when it arrives, with no load of its own
        RewardVideoJobTest.helperState(false);
        // This marks the log position so the count below sees only requests made after it.
        int logged = server.log.size();
        AppActivity.initTapAd("player-1");
        AppActivity.showRewardedAd();
        waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(1, server.log.stream().skip(logged).filter(line -> line.startsWith("POST /ad ")).count());
    }
}
