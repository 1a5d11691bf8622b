/*
 * Routes a notification tap to the standard reward screen it belongs to. The landscape or portrait
 * screen's banner gets openAdClick with the screen and 0. Any other activity is ignored, and so is
 * a screen whose banner is still null.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.reward.views.NotificationFrameLayout;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

/** A tap on a reward screen's slide-down notification: the same as a tap on its banner's button. */
public final class RewardNotificationListener implements NotificationFrameLayout.ClickListener {
    public final Activity activity;

    public RewardNotificationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onNotificationClick() {
        // The listener holds only a plain Activity, so the concrete screen type picks which banner
        // field to read.
        if (activity instanceof Stub_Standard_Landscape_Activity) {
            Stub_Standard_Landscape_Activity screen = (Stub_Standard_Landscape_Activity) activity;
            if (screen.landscapeBannerView != null) {
                screen.landscapeBannerView.openAdClick(activity, 0);
            }
        } else if (activity instanceof Stub_Standard_Portrait_Activity) {
            Stub_Standard_Portrait_Activity screen = (Stub_Standard_Portrait_Activity) activity;
            if (screen.portraitBannerView != null) {
                screen.portraitBannerView.openAdClick(activity, 0);
            }
        }
    }
}
