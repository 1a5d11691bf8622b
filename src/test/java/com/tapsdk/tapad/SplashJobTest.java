/*
 * Runs the splash ad from load to bidding report against the local AdServer, checking its request
 * log lines. initialisedActivity starts the server, frames an AppActivity, agrees to privacy,
 * initialises the SDK and waits until TapAdManager holds a config. load then requests a splash ad
 * for a space, waits for it, and records each listener callback as a string in the caller's list.
 * pass advances the main looper in 100 ms steps, so countdown ticks fire at their own times. text
 * searches the view tree for a shown label with a given prefix.
 */
package com.tapsdk.tapad;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.AdServer;
import host.Device;

/**
 * The splash ad job: loaded for a space from the ad server, shown over the activity, counted down to its end, its
 * bidding result reported.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashJobTest {

    /** Loads a splash ad for the space through the activity's ad native; its callbacks go to calls. */
    static TapSplashAd load(AppActivity activity, long space, List<String> calls) throws Exception {
        // This list is filled only by onSplashAdLoad, so an error reply never fills it and the
        // wait below never sees an ad.
        List<TapSplashAd> loaded = new ArrayList<>();
        TapAdManager.get().createAdNative(activity).loadSplashAd(new AdRequest.Builder().withSpaceId(space).build(),
                new TapAdNative.SplashAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        calls.add("onError " + code);
                    }

                    @Override
                    public void onSplashAdLoad(TapSplashAd ad) {
                        loaded.add(ad);
                    }
                });
        TapSplashAd ad = waitFor(() -> loaded.isEmpty() ? null : loaded.get(0));
        ad.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
            @Override
            public void onAdShow() {
                calls.add("onAdShow");
            }

            @Override
            public void onAdValidShow() {
                calls.add("onAdValidShow");
            }

            @Override
            public void onAdClick() {
                calls.add("onAdClick");
            }

            @Override
            public void onAdSkip() {
                calls.add("onAdSkip");
            }

            @Override
            public void onAdTimeOver() {
                calls.add("onAdTimeOver");
            }
        });
        return ad;
    }

    static AppActivity initialisedActivity() throws Exception {
        AdServer.start();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Device.frame(activity);
        // Privacy is agreed before initTapAd, and the wait on tapAdConfig keeps any load from
        // starting before the SDK has its config.
        AppActivity.agreePrivacy();
        AppActivity.initTapAd("player-1");
        waitFor(() -> TapAdManager.get().tapAdConfig != null);
        return activity;
    }

    static void pass(long millis) {
        // Small steps let tasks that were posted by earlier tasks run at their own times. A length
        // that is not a multiple of 100 rounds up: 150 runs two steps, 200 ms in all.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static TextView text(View view, String prefix) {
        // Only a TextView that is shown counts, so hidden views with the same prefix are passed
        // over. The search is depth-first and returns the first match, or null.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a plain view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void splashShowsTheServedImageCountsDownAndEnds() throws Exception {
        AppActivity activity = initialisedActivity();
        AdServer server = AdServer.start();
        List<String> calls = new ArrayList<>();
        TapSplashAd ad = load(activity, 1000053, calls);
        // The server's log line holds the requested space and, at its end, the splash it served
        // with its title.
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("POST /ad space=1000053")
                && line.endsWith("-> ad splash-2001 \"星空农场\"")));

        ad.show(activity);
        // 200 ms after show the countdown label holds its first value, 5, and onAdShow is the only
        // callback so far.
        pass(200);
        View content = activity.findViewById(android.R.id.content);
        assertEquals("跳过 5", text(content, "跳过").getText().toString());
        assertEquals(List.of("onAdShow"), calls);
        waitFor(() -> server.log.stream().anyMatch(line -> line.startsWith("GET /materials/image.png")));

        // By 1.7 s after show, onAdValidShow has followed onAdShow.
        pass(1500);
        assertEquals(List.of("onAdShow", "onAdValidShow"), calls);
        // the ad's exposure tracker takes the show's report, with the view's size, and allows skip after its 3 s rule
        waitFor(() -> server.log.contains("GET /monitor/exposure?track_id=splash-2001&width=320&height=470 0 bytes -> 200"));
        // Skip is still disabled at 2.9 s (200 + 1500 + 1200) and enabled at 3.1 s.
        pass(1200);
        assertFalse(text(content, "跳过").isEnabled());
        pass(200);
        assertTrue(text(content, "跳过").isEnabled());
        // At 5.2 s the countdown is over: the label has no number left, and onAdTimeOver is the
        // third callback.
        pass(2100);
        assertEquals("跳过", text(content, "跳过").getText().toString());
        assertEquals(List.of("onAdShow", "onAdValidShow", "onAdTimeOver"), calls);

        // the media's bidding result reaches the ad server with the ad and the media's parameters
        ad.sendLossNotification(Map.of("winner_price", 150));
        // waitFor yields the first bidding request in the log. Its query must carry the loss flag,
        // the ad's track id, the media's price and the ad type.
        String notice = waitFor(() -> server.log.stream().filter(line -> line.startsWith("GET /bidding?"))
                .findFirst().orElse(null));
        for (String part : new String[] {"win=0", "track_id=splash-2001", "winner_price=150", "ad_type=SplashAd"}) {
            assertTrue(notice, notice.contains(part));
        }
    }

    @Test
    public void aSecondShowReplacesTheFirstSplashViewSoDestroyViewTakesTheSplashDown() throws Exception {
        AppActivity activity = initialisedActivity();
        TapSplashAd ad = load(activity, 1000053, new ArrayList<>());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count before any show: two shows must add exactly one splash, and destroyView
        // must take it away again.
        int before = content.getChildCount();
        ad.show(activity);
        // The second show replaces the first splash view instead of adding another.
        ad.show(activity);
        pass(200);
        assertEquals(before + 1, content.getChildCount());
        ad.destroyView();
        assertEquals(before, content.getChildCount());
    }
}
