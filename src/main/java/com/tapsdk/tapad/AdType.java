/*
 * The four ad formats that validation, clicks and show events tell apart.
 */
package com.tapsdk.tapad;

public enum AdType {
    RewardedAd, SplashAd, NativeFeedAd, InterstitialAd
}
