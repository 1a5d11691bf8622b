package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/** A loaded splash ad: shown in the media's container or over its activity. */
public interface TapSplashAd {

    void dispose();

    void destroyView();

    void show(ViewGroup container);

    View getSplashView(Activity activity);

    void show(Activity activity);

    /**
     * Win and loss notices each carry the media's own request parameters for this one ad.
     */
    void sendWinNotification(Map<String, Object> customRequestParamHash);

    void sendLossNotification(Map<String, Object> customRequestParamHash);

    Map<String, Object> getMediaExtraInfo();

    long getPrice();

    long getExpirationTimestamp();

    boolean isValid();

    /** Set before show or getSplashView: the view takes the listener when it is built. */
    void setSplashInteractionListener(AdInteractionListener listener);

    interface AdInteractionListener {

        void onAdShow();

        void onAdValidShow();

        void onAdClick();

        void onAdSkip();

        void onAdTimeOver();
    }
}
