/*
 * Builds AdInfo objects straight from the response protobuf builders and hosts a
 * PortraitSplashManager's root layout in a plain framed activity, so the splash runs without an
 * SDK load. Only the click, skip and time-over callbacks are recorded into calls. Each test checks
 * that list after moving the main looper with pass. The tests cover when skip becomes enabled and
 * what it ends, time-over as the window's visibility changes, taps and shakes reported to the
 * click monitor with their source, and an image load that is retried after it failed.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.SplashJobTest.pass;
import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.AdServer;
import host.Device;

/** The rules the splash rests on: when skip is allowed and what it ends, the time-over, and clicks and shakes. */
@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Interaction type 3 with component clicks enabled; a shake ad adds the y-speed flag with a
     * threshold of 15. The click monitor URL keeps the click-source macro, which later shows up in
     * the log as 8 for a shake and 2 for a tap.
     */
    private static AdInfo ad(boolean shake) throws Exception {
        TapAdResp.InteractionInfo.Builder interaction = TapAdResp.InteractionInfo.newBuilder().setInteractionType(3)
                .putFlags("component_click_enable", true);
        if (shake) {
            interaction.putFlags("y_speed_enable", true).putNumbers("y_speed", 15);
        }
        return new AdInfo(TapAdResp.AdObject.newBuilder().setTrackId("splash-t")
                .setBtnInteractionInfo(interaction)
                .setClickMonitor(TapAdResp.MonitorUrls.newBuilder()
                        .addUrls(AdServer.start().url + "monitor/click?track_id=splash-t&source=__CLICK_SOURCE__"))
                .build(), new TrackBackData("req-t"));
    }

    /** An activity whose window is shown, as on the phone. */
    private static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device.frame(activity);
        // Gives work posted for the framed activity a turn before any splash is added.
        pass(100);
        return activity;
    }

    private BaseSplashView show(Activity activity, AdInfo adInfo) {
        BaseSplashView splash = new PortraitSplashManager(activity, adInfo, new TapSplashAd.AdInteractionListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdValidShow() {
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
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(splash.rootLayout);
        pass(100);
        return splash;
    }

    @Test
    public void skipWaitsForTheLongestExposureRuleUpToFiveSecondsAndEndsTheSplashOnce() throws Exception {
        Activity activity = activity();
        // With no exposure tracker, skip is still disabled at 1.9 s (100 + 1800) and is enabled by
        // 2.2 s.
        BaseSplashView first = show(activity, ad(false));
        View skip = first.getSkipView().getSkipButton();
        pass(1800);
        assertFalse(skip.isEnabled());
        pass(300);
        assertTrue(skip.isEnabled());
        ((ViewGroup) first.rootLayout.getParent()).removeView(first.rootLayout);

        // The first splash has already been taken off the content view, and none of its callbacks
        // appear in the final list. This ad has a 1500 ms time rule and an 8000 ms area rule, and
        // skip waits for the longer rule up to 5 s.
        AdInfo ruled = new AdInfo(ad(false).adObject.toBuilder().setExposureTracker(TapAdResp.ExposureTracker.newBuilder()
                .setTimeRule(TapAdResp.ExposureRule.newBuilder().setEnabled(true).setDurationMs(1500))
                .setAreaRule(TapAdResp.ExposureRule.newBuilder().setEnabled(true).setDurationMs(8000))).build(),
                new TrackBackData("req-t"));
        // The countdown is raised to 8 s so the splash is still running when skip opens at 5 s.
        // The finally block removes the value so other tests keep the default.
        RemoteConfig.values.put(SplashSettings.COUNTDOWN_DURATION, 8000L);
        try {
            skip = show(activity, ruled).getSkipView().getSkipButton();
            // At 4.9 s (100 + 4800) skip is disabled, so the click records nothing.
            pass(4800);
            skip.performClick();
            assertFalse(skip.isEnabled());
            assertEquals(List.of(), calls);
            // Skip opens by 5.2 s. Two clicks and 4 more seconds, past the 8 s countdown, still
            // give one onAdSkip and no time-over.
            pass(300);
            skip.performClick();
            skip.performClick();
            pass(4000);
        } finally {
            RemoteConfig.values.remove(SplashSettings.COUNTDOWN_DURATION);
        }
        assertEquals(List.of("onAdSkip"), calls);
    }

    @Test
    public void timeOverIsToldOnceAndOnlyWhileTheSplashIsVisible() throws Exception {
        Activity activity = activity();
        BaseSplashView splash = show(activity, ad(false));
        // While the window is hidden, 5.5 s pass, longer than the countdown, and no time-over is
        // reported.
        splash.rootLayout.dispatchWindowVisibilityChanged(View.GONE);
        pass(5500);
        assertEquals(List.of(), calls);
        // Becoming visible reports the time-over once; a second VISIBLE dispatch does not report
        // it again.
        splash.rootLayout.dispatchWindowVisibilityChanged(View.VISIBLE);
        pass(100);
        splash.rootLayout.dispatchWindowVisibilityChanged(View.VISIBLE);
        pass(100);
        assertEquals(List.of("onAdTimeOver"), calls);
    }

    @Test
    public void tapsAndShakesAreClicksWithTheirSourceWhereTheAdAllowsShaking() throws Exception {
        AdServer server = AdServer.start();
        Device.start();
        Activity activity = activity();
        BaseSplashView splash = show(activity, ad(true));
        // When the ad allows shaking, the shake view's second child carries the shake prompt.
        assertEquals("摇一摇查看详情", ((TextView) splash.shakeView.getChildAt(1)).getText().toString());
        // A shake reaches the click monitor with source 8 and a tap on the shake view with source
        // 2, and each also calls onAdClick.
        Device.shake();
        waitFor(() -> server.log.contains("GET /monitor/click?track_id=splash-t&source=8 0 bytes -> 200"));
        splash.shakeView.performClick();
        waitFor(() -> server.log.contains("GET /monitor/click?track_id=splash-t&source=2 0 bytes -> 200"));
        assertEquals(List.of("onAdClick", "onAdClick"), calls);

        // After a splash without the shake flag is shown, no sensor listener is registered and a
        // further shake adds no click.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        show(activity, ad(false));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        Device.shake();
        pass(100);
        assertEquals(2, calls.size());
    }

    @Test
    public void anImageWhoseLoadFailedLoadsAgainWhenItsViewAsksForItAgain() throws Exception {
        AdServer server = AdServer.start();
        Activity activity = activity();
        ImageView view = new ImageView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // The server answers this missing image with 404; failed counts its requests up to the
        // logged failure.
        String url = server.url + "materials/absent.png";
        ImageLoader.loadImage(view, url);
        pass(100);
        waitFor(() -> server.log.contains("GET /materials/absent.png 0 bytes -> 404"));
        long failed = server.log.stream().filter(line -> line.startsWith("GET /materials/absent.png")).count();
        // asked again (from when its failure is known), the view sends the request again
        waitFor(() -> {
            // Each poll asks for the image again until a new request appears. A loader that kept
            // the failed result would never send one, so the wait would not end.
            ImageLoader.loadImage(view, url);
            return server.log.stream().filter(line -> line.startsWith("GET /materials/absent.png")).count() > failed;
        });
    }
}
