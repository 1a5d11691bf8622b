package com.tapsdk.tapad;

/** What a reward banner does on its action (a shake): try the screen's reward popup, else the ad's click. */
public interface BannerActionListener {
    void onDismiss();

    /**
     * ClickHandler hands state on to the ad's click.
     */
    void onBannerAction(int state);
}
