/*
 * Tests the reward countdown and related screen rules. ad builds an AdInfo with a 15 s incentive
 * and one video, carrying either a reward popup or, without one, a shake flag and a click monitor
 * on a local AdServer. listener and screenEvents record into events. RewardController and
 * AdTimerController are driven by dispatched events, with pass advancing the main-looper clock.
 * The screen tests start Stub_Standard_Portrait_Activity with the ad in its intent and register
 * screenEvents in the static AdEventHub map under the intent's c_id.
 */
package com.tapsdk.tapad;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.AdServer;
import host.Device;

/**
 * The reward countdown's rules: its states, pause and resume, one reward at its end, and a click's speed-up; the
 * playable countdown's early end; and the banner's shake.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardRulesTest {

    private final List<String> events = new ArrayList<>();

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * interactionType goes into the button's interaction info; popup picks between the two ad
     * shapes.
     */
    private static AdInfo ad(int interactionType, TapAdResp.RewardPopupInfo popup) throws Exception {
        TapAdResp.InteractionInfo.Builder interaction = TapAdResp.InteractionInfo.newBuilder()
                .setInteractionType(interactionType);
        TapAdResp.AdObject.Builder ad = TapAdResp.AdObject.newBuilder().setTrackId("track-rules").setIncentiveTime(15)
                .setMaterialInfo(TapAdResp.MaterialInfo.newBuilder().setTitle("规则")
                        .addVideos(TapAdResp.VideoInfo.newBuilder().setUrl("http://127.0.0.1:9/rules.mp4")))
                .setAppInfo(TapAdResp.AppInfo.newBuilder().setPackageName("com.example.rules"));
        if (popup != null) {
            ad.setRewardPopup(popup);
        } else {
            // an ad with no popup allows a shake, and its click reaches the ad server
            interaction.putFlags("y_speed_enable", true).putNumbers("y_speed", 15);
            // The shake test expects this URL with __CLICK_SOURCE__ filled in as source=8.
            ad.setClickMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(
                    AdServer.start().url + "monitor/click?track_id=track-rules&source=__CLICK_SOURCE__"));
        }
        ad.setBtnInteractionInfo(interaction);
        return new AdInfo(ad.build(), new TrackBackData("request-rules"));
    }

    private final RewardController.RewardCountDownListener listener = new RewardController.RewardCountDownListener() {
        @Override
        public void onRewarded() {
            events.add("rewarded");
        }

        @Override
        public void onTick(long remainingTime) {
        }

        @Override
        public void onFinished() {
            events.add("finished");
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }
    };

    /** The ad's part in the screens' events (AdEventHub). */
    private final AdEventHub.AdEventListener screenEvents = new AdEventHub.AdEventListener() {
        public void onAdShow(AdShowEvent event) {}
        public void onVisibilityEvent(VisibilityEvent event) {}
        public void onRewardVerify(int rewardAmount, String rewardName) { events.add("reward " + rewardAmount); }
        public void onVideoComplete() {}
        public void onVideoError() {}
        public void onSkippedVideo() { events.add("skipped"); }
        public void onAdClick(ActivationEvent event) { events.add("click"); }
        public void requestNextAd(NextAdRequest request) {}
        public void onAdClose(FeedbackConfig event) {}
    };

    @Test
    public void theCountdownIsSkippableOnceItRunsKeepsItsTimeWhilePausedAndRewardsOnceAtItsEnd() throws Exception {
        RewardController controller = new RewardController(RuntimeEnvironment.getApplication(), listener, 3000,
                new AdRequest(), ad(3, null), null);
        // The controller is in state 1 before any event, and the first resume moves it to 2 and
        // starts the count.
        assertEquals(1, controller.state);
        controller.dispatch(new RewardController.ResumeEvent());
        assertEquals(2, controller.state);
        pass(1500);
        controller.dispatch(new RewardController.PauseEvent());
        // After 1500 ms of the 3000 ms countdown, the pause freezes remainingMillis: 5 s paused
        // leaves it unchanged, with no events.
        long left = controller.remainingMillis;
        pass(5000);
        assertEquals(left, controller.remainingMillis);
        assertTrue(events.isEmpty());

        controller.dispatch(new RewardController.ResumeEvent());
        // A second resume in a row must not add a second count: after left plus 1000 ms, each end
        // event appears exactly once.
        controller.dispatch(new RewardController.ResumeEvent());
        pass(left + 1000);
        assertEquals(List.of("rewarded", "finished", "complete"), events);
        assertEquals(5, controller.state);
        // Neither finishCountDown nor a resume after the end adds an event; there are still three.
        controller.finishCountDown();
        controller.dispatch(new RewardController.ResumeEvent());
        pass(5000);
        assertEquals(3, events.size());
    }

    @Test
    public void thePlayableCountdownEndsWithAnEarlyGameEndThroughAPauseAndResume() {
        List<String> heard = new ArrayList<>();
        // A 10000 ms timer that reports progress each second.
        AdTimerController timer = new AdTimerController(RuntimeEnvironment.getApplication(),
                new AdTimerController.Listener() {
                    public void onProgress(long remainingDurationMs) { heard.add("" + remainingDurationMs); }
                    public void onClose() { }
                    public void onComplete() { heard.add("complete"); }
                }, 10000, null, null, null);
        timer.handleEvent(new AdTimerController.ResumeEvent());
        pass(2000);
        timer.finish();
        timer.handleEvent(new AdTimerController.PauseEvent());
        timer.handleEvent(new AdTimerController.ResumeEvent());
        pass(10000);
        // Ticks 10000, 9000 and 8000 over the 2 s run; after finish, the pause and resume report
        // 8000 once more and then complete, with no ticks in the 10 s that follow.
        assertEquals(List.of("10000", "9000", "8000", "8000", "complete"), heard);
    }

    @Test
    public void aClickWhileTheRewardPopupShowsShortensTheCountdownToTheClickReward()
            throws Exception {
        // Gives the ad's video URL a 15000 ms duration so the screen's media player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/rules.mp4"),
                new ShadowMediaPlayer.MediaInfo(15000, 100));
        AdEventHub.listeners.put(77, screenEvents);
        AdRequest request = new AdRequest.Builder().withRewardAmount(2).build();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Stub_Standard_Portrait_Activity.class)
                .putExtra("data", ad(1, TapAdResp.RewardPopupInfo.newBuilder().setStyle(1).setShowAfterSeconds(2)
                        .setClickRewardSeconds(3).build()))
                .putExtra("request", request).putExtra("c_id", 77);
        Stub_Standard_Portrait_Activity screen = Robolectric.buildActivity(Stub_Standard_Portrait_Activity.class, intent)
                .setup().get();
        // 3 s passes the popup's 2 s delay.
        pass(3000);
        assertTrue(screen.rewardPopupShown.get());

        screen.onAdClick(new ActivationEvent(new ActivationEvent.Builder(0)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tapad_accelerate_tip).getVisibility());
        // With the accelerate tip shown, 3.5 s covers the 3 s click reward, so the reward of 2
        // from the request arrives long before the 15 s incentive, and without a skip.
        pass(3500);
        assertEquals(List.of("click", "reward 2"), events);
        assertTrue(screen.rewardController.rewarded);
        assertFalse(events.contains("skipped"));
        // The static map outlives the test, so the entry is removed.
        AdEventHub.listeners.remove(77);
    }

    @Test
    public void aShakeOnTheBannerIsOneClickWithItsSourceAndNoSensorStaysRegisteredAfterTheScreen() throws Exception {
        AdServer server = AdServer.start();
        Device.start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/rules.mp4"),
                new ShadowMediaPlayer.MediaInfo(15000, 100));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Stub_Standard_Portrait_Activity.class)
                .putExtra("data", ad(3, null)).putExtra("request", new AdRequest()).putExtra("c_id", 78);
        // The same intent runs twice, once with a shake and once without; in both runs, tearing
        // down the screen must leave no sensor listener.
        for (boolean shake : new boolean[] {true, false}) {
            AdEventHub.listeners.put(78, screenEvents);
            ActivityController<Stub_Standard_Portrait_Activity> screen =
                    Robolectric.buildActivity(Stub_Standard_Portrait_Activity.class, intent).setup();
            pass(1000);
            assertEquals("摇一摇，立即打开",
                    screen.get().portraitBannerView.interactionHintTextView.getText().toString());
            // While the banner shows its shake hint, exactly one sensor listener is registered.
            assertEquals(1, shadowOf(sensors).getListeners().size());
            if (shake) {
                // one shake is one click: it stops the sensors
                Device.shake();
                assertTrue(shadowOf(sensors).getListeners().isEmpty());
                waitFor(() -> server.log.contains(
                        "GET /monitor/click?track_id=track-rules&source=8 0 bytes -> 200"));
                assertEquals(List.of("click"), events);
            }
            screen.pause().stop().destroy();
            assertTrue(shadowOf(sensors).getListeners().isEmpty());
        }
    }
}
