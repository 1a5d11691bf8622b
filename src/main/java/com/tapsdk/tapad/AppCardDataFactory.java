package com.tapsdk.tapad;

import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

/** The app an ad's card shows: null when the ad advertises no app. */
public final class AppCardDataFactory {

    private AppCardDataFactory() {
    }

    public static AppInfo create(AdInfo adInfo) {
        // An app with an empty name is treated as no app.
        return adInfo != null && adInfo.appInfo != null && !TextUtils.isEmpty(adInfo.appInfo.appName)
                ? adInfo.appInfo : null;
    }
}
