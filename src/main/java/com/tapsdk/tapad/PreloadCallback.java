package com.tapsdk.tapad;

/** The answer to the preload that a reward countdown makes near its end; the ad server has been asked, nothing more. */
public final class PreloadCallback implements AdFetcher.AdLoadResultListener {
    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onAdLoaded(Object result) {
    }
}
