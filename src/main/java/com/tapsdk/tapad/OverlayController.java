package com.tapsdk.tapad;

import android.app.Activity;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayHost;
import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Puts an ad's animation overlay (its overlay JSON) on a screen through a LottieOverlayHost, in the
 * given container or else the activity's content view, and takes it down again.
 */
public final class OverlayController {

    /** A click on the overlay; true when the click was taken, so its close is no reward close. */
    public interface ClickHandler {
        boolean handle();
    }

    public final LottieOverlayHost overlayHost;
    public final OverlayConfig overlayConfig;

    private OverlayController(Builder builder) {
        // The config is null when the ad had no overlay JSON or a malformed one. It is handed to
        // the host as it is.
        overlayConfig = builder.config;
        overlayHost = new LottieOverlayHost(builder.activity, builder.container);
        overlayHost.config = builder.config;
        overlayHost.adScene = builder.scene;
        overlayHost.callback = builder.callback;
        // Without an ad, the host's material id and request id stay unset.
        if (builder.adInfo != null) {
            overlayHost.materialId = builder.adInfo.trackId;
            // The request id comes from the ad's track-back data, and is null when that data is
            // absent.
            overlayHost.requestId = builder.adInfo.trackBackData != null ? builder.adInfo.trackBackData.requestId : null;
        }
        final ClickHandler clickHandler = builder.clickHandler;
        // Shown and closed events are ignored here. Only the click check is passed on.
        overlayHost.listener = new LottieOverlayView.EventListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onClosed(LottieOverlayView.CloseReason reason) {
            }

            @Override
            public boolean shouldSuppress() {
                // With no click handler, a click is never taken.
                return clickHandler != null && clickHandler.handle();
            }
        };
    }

    /** Adds the overlay; it fades in after its show delay. */
    public OverlayController show() {
        overlayHost.show();
        return this;
    }

    /** Ends the overlay at once and takes it off the screen. */
    public void dismiss() {
        LottieOverlayView view = overlayHost.overlayView;
        // With no overlay on screen this does nothing, so a repeated dismiss is a no-op.
        if (view != null) {
            view.destroy();
            // Detached from whatever parent holds it, whether the given container or the content
            // view.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Cleared, so a second dismiss finds no view to destroy.
            overlayHost.overlayView = null;
        }
    }

    public static class Builder {
        public final Activity activity;
        public String scene;
        public ViewGroup container;
        public LottieOverlayHost.HostCallback callback;
        public ClickHandler clickHandler;
        OverlayConfig config;
        AdInfo adInfo;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The ad whose overlay JSON is shown; an ad without one, or with a malformed one, shows none. */
        public Builder setAdInfo(AdInfo adInfo) {
            this.adInfo = adInfo;
            String json = adInfo != null ? adInfo.getLottieOverlayJson() : null;
            try {
                config = json != null ? OverlayConfig.parse(json) : null;
            } catch (Exception e) {
                TapADLogger.e("Bad overlay config", e);
                config = null;
            }
            return this;
        }

        public OverlayController build() {
            return new OverlayController(this);
        }
    }
}
