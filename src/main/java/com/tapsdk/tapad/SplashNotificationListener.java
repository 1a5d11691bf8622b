/*
 * Turns a notification tap into a splash click through the click handler, passing the activity
 * found from the splash context and the "notification" source; with no handler the tap does
 * nothing.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.reward.views.NotificationFrameLayout;

/** A tap on the splash's top notification is a splash click (source 16). */
public final class SplashNotificationListener implements NotificationFrameLayout.ClickListener {
    public final BaseSplashView splashView;

    public SplashNotificationListener(BaseSplashView splashView) {
        this.splashView = splashView;
    }

    @Override
    public void onNotificationClick() {
        if (splashView.clickHandler != null) {
            splashView.clickHandler.handleClick(ActivityExclusions.getActivity(splashView.context),
                    splashView.adInfo, splashView.getSplashType(), "notification");
        }
    }
}
