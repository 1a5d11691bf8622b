package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The static methods below are the entry points that the game's script calls through the
 * engine's reflection bridge, on the GL thread; each hands on to a helper on the UI thread (TapAdHelper moves there
 * itself).
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Set in onCreate and cleared in onDestroy. The static entry points reach the activity only
     * through it.
     */
    private static AppActivity sInstance;

    public static AppActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it is still this activity, so a newer activity that was created first is
        // kept.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    private static void runOnUi(Runnable runnable) {
        // With no activity, the call is dropped without running.
        AppActivity activity = sInstance;
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /** The player agreed to the privacy terms. */
    public static void agreePrivacy() {
        runOnUi(() -> PrivacyHelper.setAgreed(sInstance));
    }

    public static void taptapLogin() {
        runOnUi(() -> TapTapLoginHelper.loginBegin(sInstance));
    }

    public static void taptapComplianceExit() {
        runOnUi(TapTapLoginHelper::complianceExit);
    }

    /** Initialises the ad SDK for this player and preloads a rewarded video. */
    public static void initTapAd(String userId) {
        // Not wrapped in runOnUi, so it runs on the caller's thread and sInstance may be null.
        TapAdHelper.init(sInstance, userId);
    }

    /** Shows a rewarded video; the script gets GgLayerBase.onNativeAdComplete(rewarded). */
    public static void showRewardedAd() {
        TapAdHelper.showRewardedAd(sInstance);
    }
}
