/*
 * Tests when the Lottie animation overlay hides. show builds an AdInfo whose overlay JSON points
 * at an animation on the local server, then configures OverlayController.Builder with the rewarded
 * scene, a host callback and a click handler that log to calls, and shows it. loaded waits until
 * the animation's composition is set, and pass advances the main-looper clock. setUp swaps the
 * LottieResourceCache singleton for one set up like the SDK's init, and tearDown puts the earlier
 * one back, so the static state is not left changed for other tests.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieDrawable;
import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayHost;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.AdServer;

/** The rules that take the animation overlay down, with the overlay put up as an ad screen does (OverlayController). */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * The singleton found before the test, put back in tearDown.
     */
    private LottieResourceCache cacheFound;
    private AdServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cacheFound = LottieResourceCache.instance;
        // Clearing the static field means the next getInstance call does not hand back a cache
        // left by an earlier test.
        LottieResourceCache.instance = null;
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as the SDK's init does
        LottieResourceCache.getInstance().init(activity.getApplicationContext());
    }

    @After
    public void tearDown() {
        LottieResourceCache.instance = cacheFound;
    }

    private OverlayController show(String overlay, boolean clickTaken) throws Exception {
        // The test's overlay JSON gets a server-hosted animation URL and a 120 by 120 size added.
        JSONObject json = new JSONObject(overlay).put("animation_url", server.url + "materials/overlay.json")
                .put("width", 120).put("height", 120);
        AdInfo ad = new AdInfo(TapAdResp.AdObject.newBuilder().setTrackId("track-1")
                .setLottieOverlayJson(json.toString()).build(), new TrackBackData("req-1"));
        OverlayController.Builder builder = new OverlayController.Builder(activity);
        builder.scene = "rewarded";
        builder.callback = new LottieOverlayHost.HostCallback() {
            @Override
            public void onRewardShown() {
                calls.add("reward shown");
            }

            @Override
            public void onRewardClosed() {
                calls.add("reward closed");
            }

            @Override
            public void onClosed() {
                calls.add("closed");
            }
        };
        // The return value tells the overlay whether the ad took the click; each case passes it in
        // as clickTaken.
        builder.clickHandler = () -> {
            calls.add("click");
            return clickTaken;
        };
        return builder.setAdInfo(ad).build().show();
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits for the animation, fetched and parsed in the background, to be set on the main thread. Robolectric's
     * choreographer runs each frame as it is posted, so an animation that plays runs to its end here.
     */
    private static void loaded(OverlayController controller) throws InterruptedException {
        // Up to 250 tries 20 ms apart (about 5 s), idling the main looper on each try so a
        // composition posted from the background gets set; the loop stops as soon as one is set
        // and returns without error on timeout.
        for (int i = 0; i < 250 && drawable(controller).getComposition() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static LottieDrawable drawable(OverlayController controller) {
        return (LottieDrawable) controller.overlayHost.overlayView.lottieView.getDrawable();
    }

    /**
     * The overlay hides after its hide delay, on a click only with dismiss_on_click (a click taken by the ad is no
     * reward close), and at the end of a non-looping animation.
     */
    @Test
    public void overlayHidesOnItsTimerOnClickOnlyWhenSetAndAtTheEndOfANonLoopingAnimation() throws Exception {
        // hide_delay 6000 keeps the overlay up at 1 s and hides it by 6 s; in reward mode this
        // gives reward shown, then reward closed.
        OverlayController timed = show("{\"reward_mode\":true,\"loop\":true,\"hide_delay\":6000}", false);
        loaded(timed);
        pass(1000);
        assertEquals(View.VISIBLE, timed.overlayHost.overlayView.getVisibility());
        pass(5000);
        assertEquals(View.GONE, timed.overlayHost.overlayView.getVisibility());
        assertEquals(List.of("reward shown", "reward closed"), calls);
        timed.dismiss();

        calls.clear();
        // Without dismiss_on_click, a click the handler takes leaves the overlay visible.
        OverlayController kept = show("{\"reward_mode\":true,\"loop\":true}", true);
        loaded(kept);
        kept.overlayHost.overlayView.performClick();
        pass(500);
        assertEquals(View.VISIBLE, kept.overlayHost.overlayView.getVisibility());
        kept.dismiss();

        calls.clear();
        OverlayController clicked = show("{\"reward_mode\":true,\"loop\":true,\"dismiss_on_click\":true}", true);
        loaded(clicked);
        clicked.overlayHost.overlayView.performClick();
        pass(500);
        assertEquals(View.GONE, clicked.overlayHost.overlayView.getVisibility());
        // With dismiss_on_click, the click hides the overlay, and because the ad took the click no
        // reward closed follows.
        assertEquals(List.of("reward shown", "click"), calls);
        clicked.dismiss();

        calls.clear();
        OverlayController once = show("{\"loop\":false}", false);
        // The overlay is visible as soon as show returns, before its animation has loaded.
        assertEquals(View.VISIBLE, once.overlayHost.overlayView.getVisibility());
        loaded(once);
        pass(500);
        assertEquals(View.GONE, once.overlayHost.overlayView.getVisibility());
        // Without looping, the animation runs to its end at once here, and the end gives only
        // closed, since reward_mode is not set.
        assertEquals(List.of("closed"), calls);
        once.dismiss();
    }
}
