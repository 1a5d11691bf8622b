/*
 * Downloads an ad's APK from the local AdServer through DownloadPresenter, driving it with events
 * as the ad screens do. Each view callback is recorded as a word in a list. Space 1000052 is given
 * only the track-3001 ad while a reward ad is loaded to take its AdInfo, then its ads are
 * restored. The test starts, pauses and resumes the download, checks the breakpoint file, the
 * resumed range requests and the finished bytes, then the install Intent. It also checks the
 * installed callback after a package-added broadcast, and an install asked for just before the
 * presenter is destroyed.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.RewardAdLoadJobTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ApkFileLocator;
import com.tapsdk.tapad.DestroyEvent;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.RewardVideoAd;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import host.AdServer;

/** An ad's app download as the ad screens drive it: start, pause, resume, install, installed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    @Test
    public void downloadPausesResumesFromTheBreakpointAndInstalls() throws Exception {
        AdServer server = AdServer.start();
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        JSONObject spaces = server.data.getJSONObject("spaces");
        // standardAds keeps the space's ads while the space is narrowed to the one pool entry with
        // track-3001. If no entry matches, the space is left as it was.
        Object standardAds = spaces.get("1000052");
        JSONArray pool = server.data.getJSONArray("ads");
        for (int i = 0; i < pool.length(); i++) {
            if (pool.getJSONObject(i).getString("track_id").equals("track-3001")) {
                spaces.put("1000052", new JSONArray().put(pool.getJSONObject(i)));
            }
        }
        AppActivity.initTapAd("player-1");
        waitFor(TapAdHelper::isInitialized);
        // the reward ad as the SDK loads it for the reward screen
        AdInfo[] loaded = new AdInfo[1];
        TapAdManager.get().createAdNative(activity).loadRewardVideoAd(
                new AdRequest.Builder().withSpaceId(1000052).withUserId("player-1").build(),
                new TapAdNative.RewardVideoAdListener() {
                    public void onError(int code, String message) { }
                    public void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd) {
                        loaded[0] = ((RewardVideoAd) rewardVideoAd).adInfo;
                    }
                    public void onRewardVideoCached(TapRewardVideoAd rewardVideoAd) { }
                });
        AdInfo ad = waitFor(() -> loaded[0]);
        // Restored once the ad is loaded, so later loads see the usual ads.
        spaces.put("1000052", standardAds);
        assertEquals("track-3001", ad.trackId);

        // a view as the ad screens' are: what each callback means to them, and the install asked for at the end
        List<String> seen = new CopyOnWriteArrayList<>();
        // The seen list is copy-on-write so the test thread can read it while callbacks add to it.
        // shown gives the completion callback the presenter, which does not exist yet when the
        // view is created, so it can dispatch the install event.
        DownloadPresenter[] shown = new DownloadPresenter[1];
        DownloadPresenter presenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadView() {
            public void onDownloadPending() { seen.add("started"); }
            public void onDownloadPaused() { seen.add("paused"); }
            public void onDownloadCompleted() {
                seen.add("finished");
                shown[0].dispatchEvent(new DownloadPresenter.InstallEvent(ad));
            }
            public void onDownloadCanceled() { seen.add("cancelled"); }
            public void onDownloadFailed() { seen.add("failed"); }
            public void onInstallReady() { seen.add("installed"); }
            public void onProgress(int progress) { seen.add("progress " + progress); }
        }, ad, AdType.RewardedAd);
        shown[0] = presenter;
        // Status is 1 before any event; the test expects 2 while downloading, 3 after the pause
        // and 4 once finished.
        assertEquals(1, presenter.getDownloadStatus());

        presenter.dispatchEvent(new DownloadPresenter.StartDownloadEvent(ad));
        // Waiting for 20 percent makes the pause land mid-download.
        waitFor(() -> presenter.getDownloadProgress() >= 20);
        assertEquals(2, presenter.getDownloadStatus());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = waitFor(() -> shadowOf(notifications).getAllNotifications().stream().findFirst().orElse(null));
        assertEquals("TapAdNotificationChannelID", notification.getChannelId());

        presenter.dispatchEvent(new DownloadPresenter.PauseEvent());
        waitFor(() -> presenter.getDownloadStatus() == 3);
        // The 300 ms sleep comes before the breakpoint file is read next to the APK path with a
        // .bp suffix.
        File apk = ApkFileLocator.locate(activity, ad);
        Thread.sleep(300);
        // the breakpoint file: the ranges of the blocks and how far each got
        JSONArray blocks = new JSONObject(new String(Files.readAllBytes(new File(apk.getPath() + ".bp").toPath())))
                .getJSONArray("blocks");
        // The file lists three blocks.
        assertEquals(3, blocks.length());
        // The log size before resuming, so only requests made after it are searched.
        int requests = server.log.size();
        presenter.dispatchEvent(new DownloadPresenter.ResumeEvent());
        waitFor(() -> seen.contains("finished"));
        assertEquals(4, presenter.getDownloadStatus());
        assertArrayEquals(Files.readAllBytes(new File(AdServer.DIR, "materials/starfarm.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // each block resumes where the breakpoint says it got to
        List<String> resumed = server.log.stream().skip(requests).collect(Collectors.toList());
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            long start = block.getLong("start");
            // A block resumes at start + downloaded and ends at start + length - 1. For example,
            // start 0, downloaded 100 and length 400 give bytes=100-399, answered with 206.
            String range = "bytes=" + (start + block.getLong("downloaded")) + "-" + (start + block.getLong("length") - 1);
            assertTrue(range, resumed.contains("GET /materials/starfarm.apk 0 bytes " + range + " -> 206"));
        }
        assertTrue(seen.containsAll(List.of("started", "paused", "finished")));

        // The install Intent views the APK through the FileProvider URI under tapad_apk with the
        // package-archive type.
        Intent install = waitFor(() -> shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://com.guanjun.hhyx.com.tds.ad.fileprovider/tapad_apk/" + apk.getName()),
                install.getData());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.starfarm";
        // The package is registered with the package manager before the package-added broadcast,
        // after which onInstallReady is expected.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starfarm")));
        waitFor(() -> seen.contains("installed"));

        // an install asked for as the screen closes still reaches the installer
        Thread.sleep(300);
        // Drains the activities started so far, so the next one seen comes from the closing
        // presenter.
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) { }
        // A presenter with no view gets an install and then a destroy; the install must still
        // start with the same APK URI.
        DownloadPresenter closing = new DownloadPresenter(activity, null, ad, AdType.RewardedAd);
        closing.dispatchEvent(new DownloadPresenter.InstallEvent(ad));
        closing.dispatchEvent(new DestroyEvent());
        assertEquals(install.getData(), waitFor(() -> shadowOf(activity.getApplication()).getNextStartedActivity()).getData());
    }
}
