package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.AdServer;

/** The reward popup offering the ad's shortcut, added as the reward screen adds it: accepting pins it once. */
@RunWith(RobolectricTestRunner.class)
public class RewardPopupJobTest {

    private final List<String> calls = new ArrayList<>();

    private RewardPopupDialog show(FragmentActivity activity, String server) throws Exception {
        JSONObject shortcut = new JSONObject().put("id", "farm").put("short_label", "星空农场")
                .put("success_monitor_urls", new JSONArray().put(server + "monitor/shortcut?track_id=track-3001"));
        JSONObject extra = new JSONObject().put("ad_action", new JSONObject().put("type", "pin_shortcut")
                .put("target_url", "https://example.com/farm").put("shortcut", shortcut));
        RewardPopupContent.Builder builder = new RewardPopupContent.Builder();
        builder.title = "星空农场";
        builder.shortcutAction(ShortcutAction.parse(extra.toString()));
        RewardPopupDialog dialog = new RewardPopupDialog();
        dialog.content = new RewardPopupContent(builder);
        dialog.closeDelayMillis = 2000;
        dialog.callback = new RewardPopupDialog.Callback() {
            public void onCountdownResume() { calls.add("resume"); }
            public void onShortcutClick(int type) { calls.add("shortcut click"); }
            public void onShown() { calls.add("shown"); }
            public void onBannerAction(int action) { calls.add("banner"); }
            public void onDismissed() { calls.add("dismissed"); }
            public void onCloseClick() { calls.add("close"); }
            public void onRewardStateCheck() { calls.add("reward check"); }
        };
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "dirichlet_reward_remind")
                .commitAllowingStateLoss();
        dialog.pendingAction = true;
        dialog.pendingSource = "portrait_banner";
        return dialog;
    }

    @Test
    public void acceptingPinsTheShortcutOnce() throws Exception {
        AdServer server = AdServer.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RewardPopupDialog dialog = show(activity, server.url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("添加到桌面", ((TextView) dialog.rootView.findViewById(R.id.tapad_reward_popup_button)).getText());
        assertEquals("farm", activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        assertEquals("已添加到桌面", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("shown", "shortcut click", "dismissed"), calls);
        for (int i = 0; i < 100 && server.log.stream().noneMatch(line -> line.startsWith("GET /monitor/shortcut?")); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("GET /monitor/shortcut?track_id=track-3001")));

        calls.clear();
        dialog = show(activity, server.url);
        dialog.pendingAction = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View close = dialog.rootView.findViewById(R.id.tapad_reward_popup_close);
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        close.performClick();
        assertEquals(List.of("shown", "reward check", "close"), calls);
        dialog.rootView.findViewById(R.id.tapad_reward_popup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("快捷方式已在桌面", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
    }
}
