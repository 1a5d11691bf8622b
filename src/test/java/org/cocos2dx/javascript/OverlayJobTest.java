/*
 * Shows two reward ads whose first ad for space 1000052 carries a Lottie overlay taken from the
 * server's data. It reuses RewardVideoJobTest's helpers to show an ad, advance time, count loads
 * and set the helper state. The first ad checks the overlay's show delay, the held countdown and
 * the hide. The second checks that the overlay file was fetched only once across both ads. The
 * server data and the helper state are restored in finally.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.RewardVideoJobTest.helperState;
import static org.cocos2dx.javascript.RewardVideoJobTest.loads;
import static org.cocos2dx.javascript.RewardVideoJobTest.pass;
import static org.cocos2dx.javascript.RewardVideoJobTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import host.AdServer;

/** An ad with an animation overlay: it shows over the reward screen after its delay, holds the countdown, hides after its time, and the next ad reads its animation from the cache. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobTest {

    private static long fetches(AdServer server) {
        // Counts the server's logged fetches of the overlay file.
        return server.log.stream().filter(line -> line.startsWith("GET /materials/overlay.json")).count();
    }

    @Test
    public void theOverlayShowsAfterItsDelayHoldsTheCountdownHidesAfterItsTimeAndIsCachedForTheNextAd() throws Exception {
        AdServer server = AdServer.start();
        JSONObject ad = server.data.getJSONObject("spaces").getJSONArray("1000052").getJSONObject(0);
        ad.put("lottie_overlay_json", server.data.getJSONObject("overlay").toString()); // show 2 s, hide 8 s
        // A baseline, because the shared server log may already hold fetches from earlier tests.
        long before = fetches(server);
        helperState(false);
        try {
            // Server data and helper state are put back in finally, even when an assertion fails.
            showTwoAds(server, before);
        } finally {
            ad.remove("lottie_overlay_json");
            helperState(true);
        }
    }

    private static void showTwoAds(AdServer server, long before) throws Exception {
        RewardVideoJobTest.app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.initTapAd("player-1");

        ActivityController<? extends Stub_Standard_Portrait_Activity> screen = show(1);
        Stub_Standard_Portrait_Activity activity = screen.get();
        // The overlay view is reached through the activity's overlay controller and host fields.
        LottieOverlayView overlay = activity.overlayController.overlayHost.overlayView;
        assertEquals(View.GONE, overlay.getVisibility());
        // 2.5 s is past the 2 s show delay.
        pass(2500);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String held = activity.countdownTextView.getText().toString();
        pass(3000);
        // 3 s later the countdown text is unchanged while the overlay is shown.
        assertEquals(held, activity.countdownTextView.getText().toString());
        pass(5000);
        // At 10.5 s the overlay is past its 8 s hide time.
        assertEquals(View.GONE, overlay.getVisibility());
        pass(2000);
        // Once the overlay is gone, the countdown moves again.
        assertTrue(!held.equals(activity.countdownTextView.getText().toString()));
        pass(15000);
        activity.skipLayout.performClick();
        pass(100);
        // The first screen is torn down before the second ad is shown.
        screen.pause().stop().destroy();

        screen = show(2);
        pass(2500);
        assertEquals(View.VISIBLE, screen.get().overlayController.overlayHost.overlayView.getVisibility());
        // One fetch for both ads: the second read the animation from the cache.
        assertEquals(1, fetches(server) - before);
        pass(25000);
        screen.get().skipLayout.performClick();
        pass(100);
        screen.pause().stop().destroy();
        // Returns only once loads() reaches 3.
        RewardAdLoadJobTest.waitFor(() -> loads() == 3);
    }
}
