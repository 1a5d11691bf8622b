package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.AdEventHub;
import com.tapsdk.tapad.ShakeSensorRegistry;
import com.tapsdk.tapad.BannerActionListener;
import com.tapsdk.tapad.InteractionChecker;
import com.tapsdk.tapad.MotionSensorSetup;
import com.tapsdk.tapad.ShakeSensorCallback;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The base of the reward screens' ad banners: the screen's click callback (eventListener), the shake hint on the
 * button and the banner's click through its BannerActionListener.
 */
public abstract class BaseBannerView extends FrameLayout {
    /** The screen's callback for the banner's clicks (an ActivationEvent each). */
    public ActionCallback eventListener;
    /**
     * Set by initShake from its enabled argument, whether or not sensors are started.
     */
    public boolean shakeEnabled = true;
    /** The shake sensors while the shake hint shows. */
    public ShakeSensorRegistry adTimer;
    public boolean showingPopup = false;
    public BannerActionListener actionListener;

    public BaseBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BaseBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier callback. With null, performAdClick still acts but sends no event.
     */
    public void setRewardCallback(ActionCallback callback) {
        this.eventListener = callback;
    }

    /**
     * Where shaking is enabled and the ad allows it, the splash's detectors for the ad's flags go on adTimer; a shake
     * stops them and is the listener's action with the detector's source.
     */
    public void initShake(Activity activity, AdInfo adInfo, boolean enabled, BannerActionListener listener) {
        this.shakeEnabled = enabled;
        this.actionListener = listener;
        // Sensors start only when the screen enables shaking and the ad's button interaction
        // allows it. Otherwise adTimer keeps its old value, which is null on a fresh view, and
        // nothing is registered.
        if (enabled && InteractionChecker.isShakeEnabled(adInfo.btnInteractionInfo)) {
            MotionSensorSetup detector = new MotionSensorSetup(activity, (AdEventHub.AdEventListener) null);
            detector.callback = listener::onBannerAction;
            detector.visible.set(true);
            detector.detecting.set(true);
            // The view and the detector hold the same registry, so releasing adTimer, as the end
            // card's release does, stops the detector's sensors too.
            adTimer = detector.sensorRegistry =
                    ShakeSensorRegistry.create(activity, new ShakeSensorCallback(detector, adInfo), adInfo);
            detector.registerAccelerometer(adInfo);
            detector.registerRotationVector(adInfo);
        }
    }

    /** The shake icon before the button's text. */
    public void showShakeIcon(TextView textView, Drawable icon, AdInfo adInfo) {
        // The drawable must already have its bounds, because setCompoundDrawables does not size
        // it. This also clears any top, right or bottom drawable on the view.
        textView.setCompoundDrawables(icon, null, null, null);
    }

    /** A click on the banner from the given source. */
    public abstract void performAdClick(int source);
}
