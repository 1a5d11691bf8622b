/*
 * Relays the presenter's show and close to the media's interaction listener. Each show call builds
 * a fresh InterstitialPresenter that has this object as its delegate.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

/** A loaded interstitial ad, handed to the media by TapAdNative.loadInterstitialAd: the media shows it over an activity. */
public final class InterstitialAdDelegate implements InterstitialPresenter.Delegate {
    public final AdInfo adInfo;
    public InterstitialAdCallbacks.ErrorListener errorListener;
    public InterstitialAdCallbacks.InteractionListener interactionListener;

    public InterstitialAdDelegate(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void show(Activity activity) {
        new InterstitialPresenter(activity, adInfo, this).show();
    }

    @Override
    public void onShow() {
        // The listener is read when the callback fires, so the media may set it after show. While
        // it is null, the signal is dropped.
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
    }

    @Override
    public void onClose() {
        if (interactionListener != null) {
            interactionListener.onAdClose();
        }
    }
}
