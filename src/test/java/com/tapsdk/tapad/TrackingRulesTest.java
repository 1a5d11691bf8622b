/*
 * Runs the reporting code against a JDK HttpServer on a free loopback port, which queues each
 * request as one line (method, URI, X-Ad header, body) and answers 204. next polls that queue
 * while idling the main looper, so work posted there runs between polls. The monitor URL and
 * observability batch tests read those lines. The event and lifecycle test reads AdServer's log
 * instead and uses logged to wait until a line has appeared a given number of times.
 */
package com.tapsdk.tapad;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import host.AdServer;
import host.AppHost;

/**
 * The rules the reporting jobs rest on: how monitor URLs go out, how observability events are batched, that events
 * wait for the trackers, and the app going to the background (after a deep link, reported with it) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    /**
     * Filled on the server's threads and drained by next; a blocking queue lets the test thread
     * wait for an entry with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 binds any free port, so base is built from the address the server actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A missing X-Ad header prints as null and an empty body prints as nothing, which
            // gives lines like "GET /remind?a=2 null " with a trailing space.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Ad") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 with 204 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The next request the server got within tries x 20 ms, pumping the main looper meanwhile; null if none. */
    private String next(int tries) throws InterruptedException {
        // The idle comes before each 20 ms poll so requests posted on the main looper get sent.
        // 250 tries is about 5 s and 10 tries about 200 ms.
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String request = received.poll(20, MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void monitorUrlsGoOutWithMacrosDataHeadersAndClickSource() throws Exception {
        HashMap<String, String> macros = new HashMap<>();
        macros.put("__REMINDER_ACTIVATION_ACTION__", "2");
        // The macro in the URL is replaced by its mapped value, giving a=2.
        MonitorReporter.trackBatch(Collections.singletonList(base + "/remind?a=__REMINDER_ACTIVATION_ACTION__"), macros);
        assertEquals("GET /remind?a=2 null ", next(250));

        HashMap<String, Object> data = new HashMap<>();
        data.put("duration", 15);
        // The data map is appended to the query after the existing parameter, and the dynamic
        // header arrives as X-Ad.
        MonitorReporter.trackEventsWithFilter(Collections.singletonList(base + "/view?x=1"), data, Collections.singletonList(
                new DynamicHeader(TapAdResp.DynamicHeader.newBuilder().setKey("X-Ad").setValue("v1").build())));
        assertEquals("GET /view?x=1&duration=15 v1 ", next(250));

        // The empty URL produces no request, and the default interaction info fills the click
        // source with 3.
        MonitorReporter.trackInteraction(Arrays.asList("", base + "/click?src=__CLICK_SOURCE__"),
                new InteractionInfo(TapAdResp.InteractionInfo.getDefaultInstance()), null);
        assertEquals("GET /click?src=3 null ", next(250));
        // A 200 ms quiet check shows that nothing else went out.
        assertNull(next(10));
    }

    @Test
    public void eventsBelowQueueSizeWaitForTheDelayedFlushAndAFullBatchGoesAtOnce() throws Exception {
        // Of the events tracked here, only a and b are ever sent, and 2 acts as the batch size
        // that triggers an immediate send.
        ObservabilityTracker tracker = new ObservabilityTracker(RuntimeEnvironment.getApplication(),
                base + "/compass", Arrays.asList("a", "b"), 2, false);
        tracker.track("x", new HashMap<>());
        tracker.track("a", new HashMap<>());
        // A single accepted event stays queued through 59 s and goes out once the 60th second
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(next(15));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("POST /compass null {\"events\":[{\"event\":\"a\",\"properties\":{}}]}", next(250));

        // b and a make a batch of two, sent without moving the looper clock; x between them is not
        // counted.
        tracker.track("b", new HashMap<>());
        tracker.track("x", new HashMap<>());
        tracker.track("a", new HashMap<>());
        assertEquals("POST /compass null {\"events\":[{\"event\":\"b\",\"properties\":{}},"
                + "{\"event\":\"a\",\"properties\":{}}]}", next(250));
    }

    /** Waits, pumping the main looper, until the ad server stand-in has logged the line n times. */
    private static void logged(AdServer server, String line, long n) throws InterruptedException {
        // A ten-second wall-clock limit, with the awaited line as the failure message.
        long deadline = System.currentTimeMillis() + 10_000;
        while (server.log.stream().filter(line::equals).count() < n) {
            assertTrue(line, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void earlyEventsWaitForTheTrackersAndTheAppGoingBackAndForthAfterADeepLinkIsReported() throws Exception {
        AdServer server = AdServer.start();
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        EventTracker events = EventTracker.getInstance();
        // With the trackers cleared and marked not ready, the tracked event is held in
        // pendingEvents.
        events.trackers.clear();
        events.trackersReady = false;
        events.track("e5510000", null);
        assertTrue(events.pendingEvents.size() == 1);
        // Once observability is initialised, the server must log a sensor_error post.
        TapAdImpl.initObservability(RuntimeEnvironment.getApplication(), new TapAdConfig());
        logged(server, "POST /observability sensor_error -> 200", 1);

        AppLifecycleTracker lifecycle = AppLifecycleTracker.getInstance();
        // initialized is cleared before init, since the tracker is a singleton that can keep it
        // from an earlier test.
        lifecycle.initialized.set(false);
        // AppHost reports the process as foreground while the screen is set up and the tracker is
        // initialised.
        AppHost.processImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        lifecycle.init(RuntimeEnvironment.getApplication());
        // Counting app_foreground posts made so far lets the last wait ask for one more, not a
        // fixed total.
        long foregrounds = server.log.stream().filter("POST /observability app_foreground -> 200"::equals).count();
        // Launching the ad with a deep link starts an activity carrying that URI.
        AdActionLauncher.launch(screen.get(), false, new AdInfo(TapAdResp.AdObject.newBuilder().setTrackId("track-1003")
                .setBtnInteractionInfo(TapAdResp.InteractionInfo.newBuilder().setDeeplinkUrl("coffee://menu")).build(),
                new TrackBackData("request-1")), null);
        assertEquals("coffee://menu", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Cached importance plus a stopped screen and 700 ms of looper time must produce both
        // app_background and deeplink_background naming the track id.
        AppHost.processImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        logged(server, "POST /observability app_background -> 200", 1);
        logged(server, "POST /observability deeplink_background(track-1003) -> 200", 1);
        Thread.sleep(250); // the tracker checks the app's state at most every 200 ms
        // Back in the foreground and resumed, exactly one more app_foreground post is expected.
        AppHost.processImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        screen.restart().resume();
        logged(server, "POST /observability app_foreground -> 200", foregrounds + 1);
    }
}
