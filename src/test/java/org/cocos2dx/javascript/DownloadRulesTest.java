/*
 * Robolectric tests for the ad app download. They drive the download presenter, the download
 * engine and the notification downloader against the local ad server or a small HttpServer built
 * inside the test. Most tests register a listener on the shared DownloadEventDispatcher under the
 * download's file name, start the transfer, and poll with waitFor until a status code or a state
 * appears. They then check the recorded code sequence and the file left in the APK directory. The
 * dispatcher and the engine are singletons that outlive a test, so each test uses its own key.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ApkFileLocator;
import com.tapsdk.tapad.DownloadEngine;
import com.tapsdk.tapad.DownloadEventDispatcher;
import com.tapsdk.tapad.DownloadManager;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.DownloadRequest;
import com.tapsdk.tapad.DownloadTask;
import com.tapsdk.tapad.FileDownloadTask;
import com.tapsdk.tapad.NotificationDownloader;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import host.AdServer;

/**
 * The rules the app download rests on: the status numbers the ad views read, falling back to the next URL, the byte
 * ranges and a pause of the transfer, and the finished download's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * Builds an ad with only a package name and a download URL set; the track and request ids are
     * fixed, and the URL matters only to tests that start a transfer.
     */
    private static AdInfo ad(String packageName, String downloadUrl) {
        return new AdInfo(TapAdResp.AdObject.newBuilder().setTrackId("track-rules").setAppInfo(TapAdResp.AppInfo
                .newBuilder().setPackageName(packageName).setDownloadUrl(downloadUrl)).build(),
                new TrackBackData("req-rules"));
    }

    @Test
    public void theViewsReadOneIdleTwoDownloadingThreePausedFourFinishedFiveFailed() {
        Context context = RuntimeEnvironment.getApplication();
        AdInfo ad = ad("com.example.rules", "http://127.0.0.1:1/rules.apk");
        DownloadPresenter presenter = new DownloadPresenter(context, null, ad, AdType.RewardedAd);
        // No task is registered under the presenter's key yet, so the status falls back to 1.
        assertEquals(1, presenter.getDownloadStatus());
        DownloadTask task = new DownloadTask(AdType.RewardedAd, ad, presenter.currentKey);
        // Registering the task under presenter.currentKey is what makes getDownloadStatus read
        // this task's state.
        presenter.downloadManager.tasks.put(presenter.currentKey, task);
        DownloadManager.DownloadState[] states = DownloadManager.DownloadState.values();
        // One entry per DownloadState constant, in declaration order: the second and third
        // constants both read as 2, and the last reads as 1 again. An added constant would run
        // past the end of this array.
        int[] expected = {1, 2, 2, 3, 4, 5, 1};
        for (int i = 0; i < states.length; i++) {
            task.state = states[i];
            // The constant's name is the assertion message, so a failure names the state that
            // mapped wrong.
            assertEquals(states[i].name(), expected[i], presenter.getDownloadStatus());
        }
    }

    @Test
    public void aFailedUrlFallsBackToTheNextAndWithNoneLeftTheDownloadFails() throws Exception {
        AdServer server = AdServer.start();
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Every status code for this key is recorded in arrival order; the copy-on-write list lets
        // download threads add while the test thread polls it.
        DownloadEventDispatcher.getInstance().register("rules-fallback", event -> codes.add(event.statusCode));
        DownloadRequest.Builder builder = new DownloadRequest.Builder()
                .addUrl(server.url + "materials/missing.apk").addUrl(server.url + "materials/image.png");
        builder.fileName = "rules-fallback";
        // One thread means a single stream fetches the whole file.
        builder.threadCount = 1;
        File dir = ApkFileLocator.dir(context);
        DownloadEngine.getInstance(context).start("rules-fallback", new DownloadRequest(builder), dir);
        // Code 5 ends the wait here, after the fallback URL's transfer.
        waitFor(() -> codes.contains(5));
        // Only the first two codes are compared, and they must be exactly 0 then 3.
        assertEquals(List.of(0, 3), codes.stream().limit(2).collect(Collectors.toList()));
        // The saved file must match the second URL's source byte for byte, so nothing from the
        // failed first URL was kept.
        assertArrayEquals(Files.readAllBytes(new File(AdServer.DIR, "materials/image.png").toPath()),
                Files.readAllBytes(new File(dir, "rules-fallback").toPath()));

        // an ad's only URL fails: the download ends as failed, and the views are told so
        List<String> seen = new CopyOnWriteArrayList<>();
        AdInfo ad = ad("com.example.rules", server.url + "materials/missing.apk");
        // Only the failed callback records anything; the other view callbacks are left empty.
        DownloadPresenter presenter = new DownloadPresenter(context, new DownloadPresenter.DownloadView() {
            public void onDownloadPaused() { }
            public void onDownloadPending() { }
            public void onDownloadCompleted() { }
            public void onDownloadCanceled() { }
            public void onDownloadFailed() { seen.add("failed"); }
            public void onInstallReady() { }
            public void onProgress(int progress) { }
        }, ad, AdType.RewardedAd);
        // The start event makes the presenter download the ad's single URL, which cannot be
        // fetched.
        presenter.dispatchEvent(new DownloadPresenter.StartDownloadEvent(ad));
        // Both must hold: the status reads 5, the failed value in the mapping above, and the
        // view's failed callback ran.
        waitFor(() -> presenter.getDownloadStatus() == 5 && seen.contains("failed"));
    }

    @Test
    public void aRangeAnsweredWithTheWholeFileFailsAndAPausedStreamStops() throws Exception {
        // a server that gives the probe its byte and answers the other ranges with the whole file (200)
        byte[] apk = Files.readAllBytes(new File(AdServer.DIR, "materials/starfarm.apk").toPath());
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", exchange -> {
            // Only the exact header "bytes=0-0" counts as the probe; any other range request gets
            // the whole file.
            boolean probe = "bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"));
            // Every reply carries the probe's Content-Range, so the total size is learned from it;
            // the 200 replies keep the same 0-0 range.
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-0/" + apk.length);
            // The probe gets 206 with one byte; every other request gets 200 with the whole file,
            // so its body starts at byte 0 whatever range was asked.
            exchange.sendResponseHeaders(probe ? 206 : 200, probe ? 1 : apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, 0, probe ? 1 : apk.length);
            }
        });
        whole.start();
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        DownloadEventDispatcher.getInstance().register("rules-whole", event -> codes.add(event.statusCode));
        DownloadRequest.Builder builder = new DownloadRequest.Builder()
                .addUrl("http://127.0.0.1:" + whole.getAddress().getPort() + "/whole.apk");
        builder.fileName = "rules-whole";
        File dir = ApkFileLocator.dir(context);
        DownloadEngine engine = DownloadEngine.getInstance(context);
        engine.start("rules-whole", new DownloadRequest(builder), dir);
        // Either code ends the wait, so the server is stopped and the assertions run whichever way
        // the download ends.
        waitFor(() -> codes.contains(5) || codes.contains(6));
        whole.stop(0);
        // the blocks past byte 0 would get the file's first bytes: the download fails, no file is made of them
        assertTrue(codes.contains(6));
        // No file is left under the download's name.
        assertFalse(new File(dir, "rules-whole").exists());

        // one stream paused midway ends its run (state 3) instead of connecting again and again
        builder = new DownloadRequest.Builder().addUrl(AdServer.start().url + "materials/starfarm.apk");
        builder.fileName = "rules-pause";
        builder.threadCount = 1;
        engine.start("rules-pause", new DownloadRequest(builder), dir);
        // The engine keeps its runners keyed by file name; this one exposes the pause flag and the
        // run state.
        FileDownloadTask runner = engine.runners.get("rules-pause");
        // Waiting for the first bytes makes the pause land in the middle of the transfer, not
        // before it connects.
        waitFor(() -> runner.getDownloadedBytes() > 0);
        runner.paused.set(true);
        waitFor(() -> runner.state == 3);
    }

    @Test
    public void eachFinishedDownloadsNotificationInstallsItsOwnFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifiers with different packages and files show that each notification points at
        // its own APK and not at the last one shown.
        NotificationDownloader[] notifiers = new NotificationDownloader[2];
        for (int i = 0; i < notifiers.length; i++) {
            notifiers[i] = new NotificationDownloader(context, ad("com.example.app" + i, "http://127.0.0.1:1/app.apk"));
            // The notification is set up before the result is shown on it.
            notifiers[i].initNotification();
            notifiers[i].showDownloadResult(true, new File(context.getFilesDir(), "app" + i + ".apk"), null);
        }
        for (int i = 0; i < notifiers.length; i++) {
            // Each notifier's own notifyId is used to look up its notification.
            int id = notifiers[i].notifyId;
            Notification finished = waitFor(() -> {
                Notification shown = shadowOf(manager).getNotification(id);
                // Only a notification whose flags are exactly FLAG_AUTO_CANCEL counts as the
                // finished one; null keeps waitFor polling.
                return shown != null && shown.flags == Notification.FLAG_AUTO_CANCEL ? shown : null;
            });
            // The tap intent's apk_path extra must be the absolute path of this notifier's own
            // file.
            assertEquals(new File(context.getFilesDir(), "app" + i + ".apk").getAbsolutePath(),
                    shadowOf(finished.contentIntent).getSavedIntent().getStringExtra("apk_path"));
        }
    }
}
