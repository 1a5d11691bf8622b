/*
 * Runs under Robolectric and checks four rules: request and answer signers with different key
 * halves cannot read each other's texts, mock ad mode ends a rewarded show before any network
 * call, a short media key leaves the SDK uninitialised so loading fails with 100004, and
 * AdErrorHandler maps failures to codes. The network tests start the local AdServer and only look
 * at log lines written after the count taken at the start, so requests from earlier tests do not
 * count.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AdServer;

/** The rules that loading an ad rests on: the protocol's signing, the config checks, and the error codes. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    /**
     * A 64-character test key; the tests split it into two 32-character halves, and
     * KEY.substring(1) yields a 63-character key that init has to refuse.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdeffedcba9876543210fedcba9876543210";

    /** Each side signs with its half of the key and the other side decodes with the same half. */
    @Test
    public void signedTextsDecodeWithTheirKeyHalfOnly() throws Exception {
        MediaSigner requests = new MediaSigner(1000000, KEY.substring(0, 32), "1");
        MediaSigner answers = new MediaSigner(1000000, KEY.substring(32), "1");
        byte[] message = "ad request".getBytes(StandardCharsets.UTF_8);

        String signed = requests.sign(message);
        // Once decrypted by VendorCipher, the signed text carries the media id 1000000 followed by
        // a dot ahead of the rest.
        assertTrue(new String(VendorCipher.Holder.INSTANCE.decrypt(signed), StandardCharsets.UTF_8).startsWith("1000000."));
        assertArrayEquals(message, requests.decodeBody(signed));
        assertArrayEquals(message, answers.decodeBody(answers.sign(message)));
        byte[] otherHalf;
        // Decoding with the wrong half may throw or may return other bytes; both count as failure,
        // so a thrown GeneralSecurityException becomes null.
        try {
            otherHalf = answers.decodeBody(signed);
        } catch (GeneralSecurityException e) {
            otherHalf = null;
        }
        assertFalse(Arrays.equals(message, otherHalf));
    }

    private static boolean adRequested(AdServer server, int from) {
        // Skips the log entries that existed before the test began, so only this test's ad POSTs
        // count.
        return server.log.stream().skip(from).anyMatch(line -> line.startsWith("POST /ad "));
    }

    /** Ad mode "mock" (the run settings in stubs/res/values-mcc001) ends a show at once, with no request. */
    @Test
    @Config(qualifiers = "mcc001")
    public void mockModeStopsBeforeAnyRequest() throws Exception {
        AdServer server = AdServer.start();
        int before = server.log.size();
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.agreePrivacy();
        // Cleared so that the single script this test expects is the only entry.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.initTapAd("player-1");
        AppActivity.showRewardedAd();
        // Runs the UI-thread work queued by the bridge methods before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Cocos2dxJavascriptJavaBridge.scripts.size());
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.get(0).contains("Cls.onNativeAdComplete(false)"));
        // Waits briefly so that a request sent from another thread would already be in the server
        // log when it is checked.
        Thread.sleep(200);
        assertFalse(adRequested(server, before));
    }

    /** TapAdImpl refuses a media key under 64 characters, and without an accepted config no ad is requested. */
    @Test
    public void shortMediaKeyStopsBeforeAnyRequest() throws Exception {
        AdServer server = AdServer.start();
        int before = server.log.size();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        TapAdImpl impl = new TapAdImpl();
        impl.init(activity, new TapAdConfig.Builder().withMediaId(1000000).withMediaKey(KEY.substring(1)).build());
        assertFalse(impl.initialized);
        assertNull(impl.config);

        // The manager's accepted config is swapped for null and restored in finally, so other
        // tests in the same process keep it.
        TapAdConfig accepted = TapAdManager.get().tapAdConfig;
        TapAdManager.get().tapAdConfig = null;
        List<String> errors = new ArrayList<>();
        try {
            new AdManagerImpl(activity).loadRewardVideoAd(new AdRequest.Builder().withSpaceId(1000052).build(),
                    listener(errors));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            TapAdManager.get().tapAdConfig = accepted;
        }
        assertEquals(List.of("100004 SDK 未初始化"), errors);
        Thread.sleep(200);
        assertFalse(adRequested(server, before));
    }

    @Test
    public void loadFailuresMapToErrorCodes() {
        List<String> errors = new ArrayList<>();
        TapAdNative.RewardVideoAdListener listener = listener(errors);
        // Three cases: a no-fill AdException gives 103002, an IOException gives 102001 with its
        // own message, and any other exception falls back to 103001.
        AdErrorHandler.handle(new AdErrorHandler.AdException(AdErrorType.NO_AD_FILL), listener, 1, AdType.RewardedAd);
        AdErrorHandler.handle(new IOException("connection refused"), listener, 1, AdType.RewardedAd);
        AdErrorHandler.handle(new IllegalStateException(), listener, 1, AdType.RewardedAd);
        // Idles the main looper before checking, so listener calls queued there are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("103002 无广告填充", "102001 connection refused", "103001 加载失败"), errors);
    }

    private static TapAdNative.RewardVideoAdListener listener(List<String> errors) {
        return new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                errors.add(code + " " + message);
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
            }
        };
    }
}
