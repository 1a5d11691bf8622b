package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The reward countdown's rules: its states, pause and resume, one reward at its end, and a click's speed-up. */
@RunWith(RobolectricTestRunner.class)
public class RewardRulesTest {

    private final List<String> events = new ArrayList<>();

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AdInfo ad(int interactionType, TapAdResp.RewardPopupInfo popup) {
        TapAdResp.AdObject.Builder ad = TapAdResp.AdObject.newBuilder().setTrackId("track-rules").setIncentiveTime(15)
                .setMaterialInfo(TapAdResp.MaterialInfo.newBuilder().setTitle("规则")
                        .addVideos(TapAdResp.VideoInfo.newBuilder().setUrl("http://127.0.0.1:9/rules.mp4")))
                .setAppInfo(TapAdResp.AppInfo.newBuilder().setPackageName("com.example.rules"))
                .setBtnInteractionInfo(TapAdResp.InteractionInfo.newBuilder().setInteractionType(interactionType));
        if (popup != null) {
            ad.setRewardPopup(popup);
        }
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

    @Test
    public void theCountdownIsSkippableOnceItRunsKeepsItsTimeWhilePausedAndRewardsOnceAtItsEnd() {
        RewardController controller = new RewardController(RuntimeEnvironment.getApplication(), listener, 3000,
                new AdRequest(), ad(3, null), null);
        assertEquals(1, controller.state);
        controller.dispatch(new RewardController.ResumeEvent());
        assertEquals(2, controller.state);
        pass(1500);
        controller.dispatch(new RewardController.PauseEvent());
        long left = controller.remainingMillis;
        pass(5000);
        assertEquals(left, controller.remainingMillis);
        assertTrue(events.isEmpty());

        controller.dispatch(new RewardController.ResumeEvent());
        controller.dispatch(new RewardController.ResumeEvent());
        pass(left + 1000);
        assertEquals(List.of("rewarded", "finished", "complete"), events);
        assertEquals(5, controller.state);
        controller.finishCountDown();
        controller.dispatch(new RewardController.ResumeEvent());
        pass(5000);
        assertEquals(3, events.size());
    }

    @Test
    public void aClickWhileTheRewardPopupShowsShortensTheCountdownToTheClickReward() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/rules.mp4"),
                new ShadowMediaPlayer.MediaInfo(15000, 100));
        AdEventHub.listeners.put(77, new AdEventHub.AdEventListener() {
            public void onAdShow(AdShowEvent event) {}
            public void onVisibilityEvent(VisibilityEvent event) {}
            public void onRewardVerify(int rewardAmount, String rewardName) { events.add("reward " + rewardAmount); }
            public void onVideoComplete() {}
            public void onVideoError() {}
            public void onSkippedVideo() { events.add("skipped"); }
            public void onAdClick(ActivationEvent event) { events.add("click"); }
            public void requestNextAd(NextAdRequest request) {}
            public void onAdClose(FeedbackConfig event) {}
        });
        AdRequest request = new AdRequest.Builder().withRewardAmount(2).build();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Stub_Standard_Portrait_Activity.class)
                .putExtra("data", ad(1, TapAdResp.RewardPopupInfo.newBuilder().setStyle(1).setShowAfterSeconds(2)
                        .setClickRewardSeconds(3).build()))
                .putExtra("request", request).putExtra("c_id", 77);
        Stub_Standard_Portrait_Activity screen = Robolectric.buildActivity(Stub_Standard_Portrait_Activity.class, intent)
                .setup().get();
        pass(3000);
        assertTrue(screen.rewardPopupShown.get());

        screen.onAdClick(new ActivationEvent(new ActivationEvent.Builder(0)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tapad_accelerate_tip).getVisibility());
        pass(3500);
        assertEquals(List.of("click", "reward 2"), events);
        assertTrue(screen.rewardController.rewarded);
        assertFalse(events.contains("skipped"));
        AdEventHub.listeners.remove(77);
    }
}
