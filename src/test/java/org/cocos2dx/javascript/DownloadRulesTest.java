package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ApkFileLocator;
import com.tapsdk.tapad.DownloadEngine;
import com.tapsdk.tapad.DownloadEventDispatcher;
import com.tapsdk.tapad.DownloadManager;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.DownloadRequest;
import com.tapsdk.tapad.DownloadTask;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import host.AdServer;

/** The rules the app download rests on: the status numbers the ad views read, and falling back to the next URL. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    private static AdInfo ad(String downloadUrl) {
        return new AdInfo(TapAdResp.AdObject.newBuilder().setTrackId("track-rules").setAppInfo(TapAdResp.AppInfo
                .newBuilder().setPackageName("com.example.rules").setDownloadUrl(downloadUrl)).build(),
                new TrackBackData("req-rules"));
    }

    @Test
    public void theViewsReadOneIdleTwoDownloadingThreePausedFourFinishedFiveFailed() {
        Context context = RuntimeEnvironment.getApplication();
        AdInfo ad = ad("http://127.0.0.1:1/rules.apk");
        DownloadPresenter presenter = new DownloadPresenter(context, null, ad, AdType.RewardedAd);
        assertEquals(1, presenter.getDownloadStatus());
        DownloadTask task = new DownloadTask(AdType.RewardedAd, ad, presenter.currentKey);
        presenter.downloadManager.tasks.put(presenter.currentKey, task);
        DownloadManager.DownloadState[] states = DownloadManager.DownloadState.values();
        int[] expected = {1, 2, 2, 3, 4, 5, 1};
        for (int i = 0; i < states.length; i++) {
            task.state = states[i];
            assertEquals(states[i].name(), expected[i], presenter.getDownloadStatus());
        }
    }

    @Test
    public void aFailedUrlFallsBackToTheNextAndWithNoneLeftTheDownloadFails() throws Exception {
        AdServer server = AdServer.start();
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        DownloadEventDispatcher.getInstance().register("rules-fallback", event -> codes.add(event.statusCode));
        DownloadRequest.Builder builder = new DownloadRequest.Builder()
                .addUrl(server.url + "materials/missing.apk").addUrl(server.url + "materials/image.png");
        builder.fileName = "rules-fallback";
        builder.threadCount = 1;
        File dir = ApkFileLocator.dir(context);
        DownloadEngine.getInstance(context).start("rules-fallback", new DownloadRequest(builder), dir);
        waitFor(() -> codes.contains(5));
        assertEquals(List.of(0, 3), codes.stream().limit(2).collect(Collectors.toList()));
        assertArrayEquals(Files.readAllBytes(new File(AdServer.DIR, "materials/image.png").toPath()),
                Files.readAllBytes(new File(dir, "rules-fallback").toPath()));

        // an ad's only URL fails: the download ends as failed, and the views are told so
        List<String> seen = new CopyOnWriteArrayList<>();
        AdInfo ad = ad(server.url + "materials/missing.apk");
        DownloadPresenter presenter = new DownloadPresenter(context, new DownloadPresenter.DownloadView() {
            public void onDownloadStarted() { }
            public void onDownloadPending() { }
            public void onDownloadPaused() { }
            public void onDownloadFinished() { }
            public void onDownloadFailed() { seen.add("failed"); }
            public void onInstallReady() { }
            public void onProgress(int progress) { }
        }, ad, AdType.RewardedAd);
        presenter.dispatchEvent(new DownloadPresenter.StartDownloadEvent(ad));
        waitFor(() -> presenter.getDownloadStatus() == 5 && seen.contains("failed"));
    }
}
