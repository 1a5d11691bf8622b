package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;

/** The SDK's state for loading ads: the config that TapAdImpl.init accepted. */
public final class TapAdManager {

    public static final class Holder {
        /**
         * Holder idiom: the instance is created on the first get(), and class loading makes that
         * thread-safe.
         */
        public static final TapAdManager INSTANCE = new TapAdManager();
    }

    /** Null until the SDK is initialised; loads are refused until then. */
    public volatile TapAdConfig tapAdConfig;

    public static TapAdManager get() {
        return Holder.INSTANCE;
    }

    public TapAdNative createAdNative(Activity activity) {
        // Each call returns a new loader bound to the given activity.
        return new AdManagerImpl(activity);
    }

    /** Loads read the application context from AppContextHolder, which TapAdImpl.init sets first. */
    public void init(Context context, TapAdConfig config) {
        // Only stores the config. The context is not used here.
        this.tapAdConfig = config;
    }
}
