package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.ViewGroup;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.AdServer;

/** The reward popup over the video offers the ad's shortcut: accepting pins it, a second offer finds it pinned, the close dialog's offer closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class RewardPopupJobTest {

    @Test
    public void acceptingThePopupPinsTheShortcutOnceAndTheRewardStillComes() throws Exception {
        AdServer server = AdServer.start();
        JSONObject ad = server.data.getJSONObject("spaces").getJSONArray("1000052").getJSONObject(0);
        JSONObject popup = server.data.getJSONObject("popup");
        // The popup's "extra" goes in as JSON text, while "reward_popup" keeps its JSON value,
        // which AdServer's fill turns into the nested message.
        ad.put("reward_popup", popup.get("reward_popup")).put("extra", popup.get("extra").toString());
        RewardVideoJobTest.helperState(false);
        RewardVideoJobTest.app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.agreePrivacy();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppActivity.initTapAd("player-1");

        // show(1) waits for the first logged load success, the preload that initTapAd starts,
        // before showing.
        ActivityController<? extends Stub_Standard_Portrait_Activity> screen = RewardVideoJobTest.show(1);
        Stub_Standard_Portrait_Activity activity = screen.get();
        // The popup fragment is looked up only after 3.5 s of looper time, in 100 ms steps.
        RewardVideoJobTest.pass(3500);
        RewardPopupDialog dialog = (RewardPopupDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("dirichlet_reward_remind");
        dialog.rootView.findViewById(R.id.tapad_reward_popup_button).performClick();
        RewardVideoJobTest.pass(200);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("starfarm", pinned.get(0).getId());
        assertEquals("已添加到桌面", ShadowToast.getTextOfLatestToast());
        assertNull(activity.rewardPopupDialog);
        // The shortcut monitor call is sent off the main thread, so waitFor pumps the looper until
        // the server has logged it.
        RewardAdLoadJobTest.waitFor(() -> server.log.contains("GET /monitor/shortcut?track_id=track-1001 0 bytes -> 200"));

        // the banner's button offers the shortcut again: it is there already
        assertTrue(activity.handleShortcutClick());
        RewardVideoJobTest.pass(200);
        assertEquals("快捷方式已在桌面", ShadowToast.getTextOfLatestToast());
        // A second offer leaves one pinned shortcut, not two.
        assertEquals(1, activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

        // the countdown goes on to the reward
        RewardVideoJobTest.pass(13000);
        // By now 3.5 + 0.2 + 0.2 + 13 = 16.9 s have passed, past the 15 s video that the other
        // test's monitor line reports.
        assertEquals("已获得奖励", activity.countdownTextView.getText().toString());
        activity.skipLayout.performClick();
        assertTrue(RewardVideoJobTest.closed(screen).contains("Cls.onNativeAdComplete(true)"));

        // the next ad's popup closes into the close dialog, which offers the shortcut too (to the ad's page, which the
        // device's browser opens): pinned, the screen closes
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // Registers a browser for http views, so the package manager can resolve the page that the
        // close dialog's offer opens.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // show(2) waits for the second load success, the one that followed the first close.
        screen = RewardVideoJobTest.show(2);
        RewardVideoJobTest.pass(3500);
        dialog = (RewardPopupDialog) screen.get().getSupportFragmentManager().findFragmentByTag("dirichlet_reward_remind");
        dialog.rootView.findViewById(R.id.tapad_reward_popup_close).performClick();
        // The close dialog's buttons share one parent; the last child is the shortcut offer
        // clicked below.
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.tapad_reward_dialog_continue).getParent();
        // the ad's data changes before the close starts the next load, which the stand-in answers from it
        ad.remove("reward_popup");
        ad.remove("extra");
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertTrue(RewardVideoJobTest.closed(screen).contains("Cls.onNativeAdComplete(false)"));
        RewardAdLoadJobTest.waitFor(() -> RewardVideoJobTest.loads() == 3);
        RewardVideoJobTest.helperState(true);
    }
}
