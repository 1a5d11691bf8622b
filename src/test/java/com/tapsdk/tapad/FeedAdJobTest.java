/*
 * Drives a feed ad the way an app would, against a local ad server whose request log the tests
 * read. loadAndRender narrows a space to one ad, loads it through TapAdManager, renders it into
 * the activity's content view and registers it with the shared listener, which logs callbacks into
 * calls. Each test then advances the main looper with Robolectric and polls server.log with
 * waitFor. Together they check the exposure time rule, the click sources, the download window and
 * video playback. The server's space data is changed only for the length of a load and is put back
 * in a finally block, so later loads see the full list.
 */
package com.tapsdk.tapad;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.AdServer;

/**
 * The feed ad job as a media runs it (load from the ad server, render, register, click) and the exposure and click
 * rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdJobTest {

    /**
     * Callback tags in the order they arrive, from the interaction listener, the load and render
     * error paths and the video listener; tests compare the whole list, so any extra callback
     * fails them.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback only appends a tag, so a test can check both the order and the count of
     * callbacks.
     */
    private final TapFeedAd.AdInteractionListener listener = new TapFeedAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, TapFeedAd ad) {
            calls.add("clicked");
        }

        @Override
        public void onAdCreativeClick(View view, TapFeedAd ad) {
            calls.add("creative");
        }

        @Override
        public void onAdValidView(TapFeedAd ad) {
            calls.add("valid");
        }

        @Override
        public void onDownloadWindowConfirm(TapFeedAd ad) {
            calls.add("window");
        }
    };

    /** The SDK initialised by the app, the feed space serving only its ad number index; the ad's rendered view. */
    private View loadAndRender(AdServer server, String space, int index, TapFeedAd[] loaded) throws Exception {
        // The activity is set up, privacy agreed and the SDK initialised before createAdNative is
        // called.
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        AppActivity.initTapAd("player-1");
        JSONObject spaces = server.data.getJSONObject("spaces");
        JSONArray ads = spaces.getJSONArray(space);
        // Replaces the space's list with a one-element array holding only the ad at index, so the
        // load can only return that ad; for example, index 1 of space 1000060 serves the ad the
        // download test needs.
        spaces.put(space, new JSONArray().put(ads.get(index)));
        try {
            List<TapFeedAd> result = new ArrayList<>();
            TapAdManager.get().createAdNative(activity).loadFeedAd(new AdRequest.Builder().withSpaceId(Long.parseLong(space)).build(),
                    new TapAdNative.FeedAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            calls.add("error " + code);
                        }

                        @Override
                        public void onFeedAdLoad(List<TapFeedAd> feedAds) {
                            result.addAll(feedAds);
                        }
                    });
            // Polls until onFeedAdLoad has filled result, then hands the first ad back through
            // loaded[0], since the return value is the view.
            loaded[0] = waitFor(() -> result.isEmpty() ? null : result.get(0));
        } finally {
            // Restores the original array even when the load throws, because server.data is shared
            // with later loads.
            spaces.put(space, ads);
        }
        // A one-slot array lets the anonymous render listener hand the rendered view back to this
        // method.
        View[] rendered = new View[1];
        loaded[0].setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view) {
                rendered[0] = view;
            }

            @Override
            public void onRenderFail(View view, TapFeedAd ad, int code, String message) {
                calls.add("render failed " + code);
            }
        });
        // The next lines read rendered[0] straight after render returns, so onRenderSuccess must
        // have run by then; a failure only adds a tag to calls.
        loaded[0].render(activity, new FeedOption.Builder().build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(rendered[0]);
        // The rendered view is both the container and the only clickable view, the four middle
        // arguments are null, and events go to the shared listener.
        loaded[0].registerViewForInteraction(activity, (ViewGroup) rendered[0], Collections.singletonList(rendered[0]),
                null, null, null, null, listener);
        return rendered[0];
    }

    /**
     * Waits for an exact log line, including its byte count and status code.
     */
    private static void awaitLine(AdServer server, String line) throws Exception {
        waitFor(() -> server.log.contains(line));
    }

    @Test
    public void feedAdLoadsRendersCountsItsValidShowOnceAndReportsClicks() throws Exception {
        AdServer server = AdServer.start();
        TapFeedAd[] ad = new TapFeedAd[1];
        View view = loadAndRender(server, "1000060", 0, ad);
        assertEquals("晨光咖啡", ((TextView) view.findViewById(R.id.tapad_feed_title)).getText().toString());
        assertEquals("查看详情", ((TextView) view.findViewById(R.id.tapad_feed_interaction)).getText().toString());

        // hidden, it is not shown; on screen for its exposure tracker's 1 s time rule: the valid show, once; its
        // exposure monitor's valid show then sends the tracker's URL with the view's size
        String shown = "GET /monitor/exposure?track_id=track-5001&width=320&height=470 0 bytes -> 200";
        // Two seconds hidden must send no exposure URL.
        view.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Gives real time for anything sent off the main thread to reach the server before its
        // absence is checked.
        Thread.sleep(300);
        assertFalse(server.log.contains(shown));
        view.setVisibility(View.VISIBLE);
        // 500 ms on screen is under the 1 s rule, so no callback yet; after another 600 ms (1100
        // ms in all) exactly one valid show is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Collections.singletonList("valid"), calls);
        // Three more seconds on screen must not count a second valid show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitLine(server, shown);
        assertEquals(Collections.singletonList("valid"), calls);

        // the registered view is a click of the ad's view (source 3), the template's image one of its creative (0)
        view.performClick();
        awaitLine(server, "GET /monitor/click?track_id=track-5001&source=3 0 bytes -> 200");
        view.findViewById(R.id.tapad_feed_image).performClick();
        awaitLine(server, "GET /monitor/click?track_id=track-5001&source=0 0 bytes -> 200");
        // One click on the registered view gives clicked and one on the image gives creative,
        // after the single valid show.
        assertEquals("[valid, clicked, creative]", calls.toString());
        // the show was reported once: the tracker's URL, ad_shown and exposure_origin (sent before the clicks' events)
        waitFor(() -> server.log.stream().anyMatch(line -> line.contains("user_click(track-5001)")));
        for (String once : new String[] {shown, "ad_shown(track-5001)", "exposure_origin(track-5001)"}) {
            // Each show event must appear exactly once in the log.
            assertEquals(once, 1, server.log.stream().filter(line -> line.contains(once)).count());
        }
        ad[0].dispose();
    }

    @Test
    public void aDownloadAdsButtonOpensTheDownloadWindowAndItsCloseUnlinksIt() throws Exception {
        AdServer server = AdServer.start();
        TapFeedAd[] ad = new TapFeedAd[1];
        View view = loadAndRender(server, "1000060", 1, ad);
        // The ad's download window listener is a DownloadWindowHost whose owner is the
        // FeedAdManager that holds the floating dialog.
        FeedAdManager manager = ((FeedAdManager.DownloadWindowHost) ((FeedAd) ad[0]).downloadWindowListener).owner;

        view.findViewById(R.id.tapad_feed_interaction).performClick();
        // Runs the main-looper work posted by the button click, so the dialog is showing before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        FloatingAdDialogFragment window = manager.floatingDialog;
        assertTrue(window != null && window.getDialog().isShowing());
        assertEquals(1, ((FeedAd) ad[0]).downloadPresenter.getDownloadStatus());

        window.getDialog().findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing clears the manager's reference and detaches the fragment, so a later click
        // starts from no window.
        assertNull(manager.floatingDialog);
        assertFalse(window.isAdded());
        ad[0].dispose();
    }

    @Test
    public void aVideoAdPlaysInItsTemplateSendsItsVideoMonitorAndItsVolumeButtonTellsTheVideoListener() throws Exception {
        AdServer server = AdServer.start();
        TapFeedAd[] ad = new TapFeedAd[1];
        View view = loadAndRender(server, "1000061", 0, ad);
        // registered, the ad's video view goes into the template's video container
        ((ViewGroup) view.findViewById(R.id.tapad_feed_video_container)).addView(ad[0].getAdView());
        ad[0].setVideoAdListener(new TapFeedAd.VideoAdListener() {
            @Override
            public void onVideoVolumeOpen(TapFeedAd feedAd) {
                calls.add("sound on");
            }

            @Override
            public void onVideoVolumeClose(TapFeedAd feedAd) {
                calls.add("sound off");
            }
        });
        // With a video in the template, the image view is hidden as GONE.
        assertEquals(View.GONE, view.findViewById(R.id.tapad_feed_image).getVisibility());

        // prepared (the media player takes 200 ms), it plays at once, and its first start sends the video monitor URL
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        FeedAdVideoView player = (FeedAdVideoView) ad[0].getAdView();
        assertEquals(FeedAdVideoView.PLAY_STATE_PLAYING, player.playState);
        assertTrue(player.player.player.isPlaying());
        awaitLine(server, "GET /monitor/video?track_id=track-5003 0 bytes -> 200");

        // Two clicks on the volume button toggle the sound on and then off, and each click calls
        // the video listener once.
        player.findViewById(R.id.tapad_feed_volume).performClick();
        player.findViewById(R.id.tapad_feed_volume).performClick();
        assertEquals("[sound on, sound off]", calls.toString());
        ad[0].dispose();
    }

    @Test
    public void aVideoAdsOverlayShowsOverTheVideoViewThatTheMediaPutsIn() throws Exception {
        AdServer server = AdServer.start();
        // Gives the first ad of space 1000061 in the shared server data an overlay; the finally
        // block removes it again.
        JSONObject video = server.data.getJSONObject("spaces").getJSONArray("1000061").getJSONObject(0);
        video.put("lottie_overlay_json", server.data.getJSONObject("overlay").toString()); // shown after 2 s
        try {
            TapFeedAd[] ad = new TapFeedAd[1];
            View view = loadAndRender(server, "1000061", 0, ad);
            // the overlay put over the registered view moves to the video view
            ((ViewGroup) view.findViewById(R.id.tapad_feed_video_container)).addView(ad[0].getAdView());
            // 2500 ms passes the overlay's 2 s delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            OverlayController overlay = ((FeedAd) ad[0]).overlayController;
            // The overlay must be showing after the ad view has been moved into the container.
            assertTrue(overlay != null && overlay.overlayHost.overlayView.getVisibility() == View.VISIBLE);
            ad[0].dispose();
        } finally {
            video.remove("lottie_overlay_json");
        }
    }
}
