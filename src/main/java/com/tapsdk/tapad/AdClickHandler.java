/*
 * Routes a banner click: when the ad's extra data parses to an enabled shortcut action and the
 * host is one of the two standard stub activities, that activity is asked to show its reward
 * popup; otherwise the banner opens the ad click itself with the given state.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardLandscapeBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

public final class AdClickHandler implements BannerActionListener {
    public final NewRewardLandscapeBannerView bannerView;
    public final Activity activity;

    public AdClickHandler(NewRewardLandscapeBannerView bannerView, Activity activity) {
        this.bannerView = bannerView;
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        // Runs when the popup closes, so the banner stops treating a popup as shown.
        bannerView.showingPopup = false;
    }

    @Override
    public void onBannerAction(int state) {
        boolean handled = false;

        AdInfo adInfo = bannerView.adInfo;
        if (adInfo != null && ShortcutAction.parse(adInfo.extra).enabled) {
            if (activity instanceof Stub_Standard_Portrait_Activity) {
                handled = ((Stub_Standard_Portrait_Activity) activity).showRewardPopup();
            } else if (activity instanceof Stub_Standard_Landscape_Activity) {
                handled = ((Stub_Standard_Landscape_Activity) activity).showRewardPopup();
            }
        }

        // Reached with no ad info, no enabled shortcut, another activity type, or a
        // showRewardPopup call that returned false.
        if (!handled)
            bannerView.openAdClick(activity, state);
    }

}
