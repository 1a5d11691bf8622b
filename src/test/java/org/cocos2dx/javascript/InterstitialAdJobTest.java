/*
 * Runs the interstitial flow on a Robolectric AppActivity against the local ad server. Privacy is
 * agreed and the SDK initialised, then an interstitial is loaded for space 1000055 and shown from
 * its load callback. The main looper's clock is then stepped to check the video, the sound toggle
 * and when the close button appears. The calls list records the callbacks in order. A
 * ShadowMediaPlayer create listener collects each player, so the video's volume can be read.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.InterstitialAdCallbacks;
import com.tapsdk.tapad.InterstitialAdDelegate;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AdServer;

/** The interstitial ad job as a media runs it: load from the ad server, show, video (muted first), close button after its delay. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdJobTest {

    @Test
    public void interstitialPlaysItsVideoAndClosesOnlyAfterItsDelay() throws Exception {
        AdServer server = AdServer.start();
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        AppActivity.initTapAd("player-1");
        List<String> calls = new ArrayList<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from now on has its shadow collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TapAdManager.get().createAdNative(activity).loadInterstitialAd(
                new AdRequest.Builder().withSpaceId(1000055).build(), new TapAdNative.InterstitialAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // An error is recorded with its code, so the final list comparison fails
                        // and shows it.
                        calls.add("error " + code);
                    }

                    @Override
                    public void onInterstitialAdLoad(InterstitialAdDelegate ad) {
                        // The interaction listener is set before show(), so onAdShow is not
                        // missed.
                        ad.interactionListener = new InterstitialAdCallbacks.InteractionListener() {
                            @Override
                            public void onAdShow() {
                                calls.add("show");
                            }

                            @Override
                            public void onAdClose() {
                                calls.add("close");
                            }
                        };
                        ad.show(activity);
                    }
                });
        waitFor(() -> calls.contains("show"));

        // the served video plays once prepared; its monitor URL reaches the server; no close button yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The close button is looked up once here and checked again after more time has passed.
        View close = activity.findViewById(R.id.interstitialCloseButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitialVideoContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.interstitialCoverImageView).getVisibility());
        // The log line must match exactly, including the 0-byte body and the 200 answer.
        waitFor(() -> server.log.contains("GET /monitor/video?track_id=interstitial-1001 0 bytes -> 200"));
        assertEquals(View.GONE, close.getVisibility());
        // it starts muted, as its sound button shows; a tap turns the sound on
        ShadowMediaPlayer video = players.get(players.size() - 1);
        // A left volume of exactly 0 means muted; the delta of 0 allows no rounding.
        assertEquals(0f, video.getLeftVolume(), 0f);
        // Tapping the click area switches the sound on, to full volume.
        activity.findViewById(R.id.interstitialClickArea).performClick();
        assertEquals(1f, video.getLeftVolume(), 0f);

        // the ad's 5 s from the show pass: the close button appears and closes the ad for the media
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The button was still hidden 1 s after the show and is visible at 6 s.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Exactly show then close, in that order, with no error and no repeated callback.
        assertEquals(Arrays.asList("show", "close"), calls);
        // Closing removes the ad's views from the activity.
        assertNull(activity.findViewById(R.id.interstitialCloseButton));
        // The ad request for space 1000055 is checked as the server logged it, including the media
        // id and the empty user field.
        assertTrue(server.log.contains("POST /ad space=1000055 media=1000000 user= -> ad interstitial-1001 \"星空农场\""));
    }
}
