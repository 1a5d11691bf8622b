package com.tapsdk.tapad;

/** An ad screen's request for the next ad; the callback tells it whether one came. */
public final class NextAdRequest {

    /**
     * The callback carries no ad data; a screen learns only whether the next ad came.
     */
    public Callback callback;

    public interface Callback {
        void onLoaded();

        void onFailed();
    }
}
