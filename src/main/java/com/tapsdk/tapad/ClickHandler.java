/*
 * Routes a portrait reward banner's action either to the activity's shortcut handling or to the
 * banner's own click. It also clears the banner's popup flag when that popup closes.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardPortraitBannerView;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

/** The portrait banner's action: the screen's shortcut popup first when the ad offers it, else the ad's click. */
public final class ClickHandler implements BannerActionListener {
    public final NewRewardPortraitBannerView bannerView;
    public final Activity activity;

    public ClickHandler(NewRewardPortraitBannerView bannerView, Activity activity) {
        this.bannerView = bannerView;
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        bannerView.showingPopup = false;
    }

    @Override
    public void onBannerAction(int state) {
        // The && chain short-circuits: handleShortcutClick runs only when there is ad info, its
        // extra enables the shortcut, and the activity is the portrait stub.
        boolean handled = bannerView.adInfo != null && ShortcutAction.parse(bannerView.adInfo.extra).enabled
                && activity instanceof Stub_Standard_Portrait_Activity
                && ((Stub_Standard_Portrait_Activity) activity).handleShortcutClick();
        // A false return from handleShortcutClick also falls back to the ad's click.
        if (!handled) {
            // The banner's state is passed through unchanged.
            bannerView.openAdClick(activity, state);
        }
    }
}
