package com.tapsdk.tapad;

/**
 * The load of one ad request, kept by the loaded ad to fetch the next one: AdFetcher runs in the background and its
 * result reaches the listener on the main thread.
 */
public final class AdLoader {

    public interface AdLoadResultListener {
        void onFailure(Exception e);

        void onSuccess(Object result);
    }

    public final AdRequest adRequest;
    public final AdType adType;

    public AdLoader(AdRequest adRequest, AdType adType) {
        this.adRequest = adRequest;
        this.adType = adType;
    }

    public void load(final AdFetcher.AdLoadResultListener listener) {
        final AdLoadResultListener result = new ForwardingCallback(new MainThread.Callback() {
            @Override
            public void onSuccess(AdLoadResult loaded) {
                // The listener gets the AdInfo, not the AdLoadResult.
                listener.onAdLoaded(loaded.adInfo);
            }

            @Override
            public void onFailure(Exception e) {
                listener.onError(e);
            }
        });
        // The fetch runs off the calling thread and both outcomes are posted to the main thread,
        // so the listener is called there once per load. Only Exception is caught.
        MainThread.execute(() -> {
            try {
                AdLoadResult loaded = AdFetcher.fetch(adRequest, adType);
                MainThread.post(() -> result.onSuccess(loaded));
            } catch (Exception e) {
                MainThread.post(() -> result.onFailure(e));
            }
        });
    }
}
