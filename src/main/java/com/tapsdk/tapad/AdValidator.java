package com.tapsdk.tapad;

/** The gate before an ad is shown: nothing is shown before the SDK is initialised. */
public final class AdValidator {

    private AdValidator() {
    }

    /** A second show of the same ad is allowed: SplashAdImpl rebuilds its view for it. */
    public static boolean isShowAllowed(AdType adType, String trackId) {
        // Only a null type or a config not yet set blocks the show; trackId plays no part.
        return adType != null && TapAdManager.get().tapAdConfig != null;
    }
}
