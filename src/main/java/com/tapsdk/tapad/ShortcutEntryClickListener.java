package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

/**
 * The floating entry's click: the shortcut popup when the entry offers the shortcut (a refused
 * popup falls back to the ad's button), else the ad's button as the banner runs it.
 */
public final class ShortcutEntryClickListener implements View.OnClickListener {
    public final Activity activity;
    public final View entryView;
    public final boolean shortcutEnabled;

    public ShortcutEntryClickListener(Activity activity, View entryView, boolean shortcutEnabled) {
        this.activity = activity;
        this.entryView = entryView;
        this.shortcutEnabled = shortcutEnabled;
    }

    @Override
    public void onClick(View v) {
        // Only the portrait screen's popup and banner are used here; other activities ignore the
        // click.
        if (!(activity instanceof Stub_Standard_Portrait_Activity)) {
            return;
        }
        Stub_Standard_Portrait_Activity owner = (Stub_Standard_Portrait_Activity) activity;
        if (shortcutEnabled && owner.tryShowRewardPopup("shortcut_entry")) {
            return;
        }
        owner.portraitBannerView.openAdClick(owner, 0);
    }
}
