package com.tapsdk.tapad;

import android.content.Context;

/** The SDK's entry, behind {@link TapAdSdk}. */
public interface ITapAd {

    void init(Context context, TapAdConfig config);

    void preJump(MediaPreConversionHook callback);

    void putMediaGlobalSettings(String key, String value);
}
