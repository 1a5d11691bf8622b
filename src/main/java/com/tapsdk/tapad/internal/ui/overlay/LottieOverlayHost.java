/*
 * Places a LottieOverlayView inside an Activity, or inside a given parent container, and turns the
 * view's events into tracking events and host callbacks. Callers set config, adScene, materialId,
 * requestId and the callbacks, then call show(). show() checks that the activity and config can be
 * used, builds the view, chooses a container and layout params from fullScreen, size and position,
 * adds the view, and asks it to schedule itself. The shared suppressed flag links the two listener
 * methods: shouldSuppress() records the latest answer, and onClosed() reads that answer and then
 * resets it.
 */
package com.tapsdk.tapad.internal.ui.overlay;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.EventTracker;
import com.tapsdk.tapad.OverlayConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Overlay host - manages long-lived overlay within an Activity/parent container
 */
public final class LottieOverlayHost {

    // Weak references to avoid memory leaks
    public final WeakReference<Activity> activityRef;
    /**
     * Null when no parent container was passed; show() then falls back to the activity's content
     * view.
     */
    public final WeakReference<ViewGroup> parentRef;
    /**
     * Holds the view created by the most recent show() call; each call assigns a new instance.
     */
    public LottieOverlayView overlayView;

    // Configuration
    public OverlayConfig config;

    // Ad scene (for event tracking)
    public String adScene;
    public String materialId;
    public String requestId;

    // Listener (internal use)
    public LottieOverlayView.EventListener listener;

    // Callback interface (for reward mode)
    public interface HostCallback {
        /**
         * Reward mode gets onRewardShown and onRewardClosed. Non-reward mode gets only onClosed,
         * and has no shown callback at all.
         */
        void onRewardShown();
        void onRewardClosed();
        void onClosed();
    }
    /**
     * Takes precedence over the activity. The activity receives events only when this is null and
     * the activity implements HostCallback.
     */
    public HostCallback callback;

    // Suppress flag
    public boolean suppressed = false;

    // Internal event listener
    public final LottieOverlayView.EventListener overlayListener =
            new LottieOverlayView.EventListener() {
                @Override
                public void onShown() {
                    // The shown event is tracked before any callback runs, so it is recorded even
                    // if a callback throws.
                    trackEvent("42171c1a", null);
                    // Callback to developer (if in callback mode)
                    if (config != null && config.rewardMode) {
                        if (callback != null) {
                            callback.onRewardShown();
                        } else {
                            // The weak reference may already be cleared. A null activity fails the
                            // instanceof check, and nothing is called.
                            Activity activity = activityRef.get();
                            if (activity instanceof HostCallback) {
                                ((HostCallback) activity).onRewardShown();
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onShown();
                    }
                }

                @Override
                public void onClosed(final LottieOverlayView.CloseReason reason) {
                    HashMap<String, Object> props = new HashMap<String, Object>();
                    // The reason is sent in lower case, for example USER_CLICK becomes
                    // "user_click".
                    props.put("close_reason", reason.name().toLowerCase());
                    trackEvent("63ce1449", props);

                    // Callback to developer (if in callback mode)
                    // Only trigger reward close if not suppressed
                    boolean isRewardMode = config != null && config.rewardMode;
                    // A suppressed close in reward mode calls neither onRewardClosed nor onClosed.
                    // Example: rewardMode true and suppressed true means only tracking and the
                    // internal listener run. Non-reward mode ignores suppression and always gets
                    // onClosed.
                    if (isRewardMode && !suppressed) {
                        if (callback != null) {
                            callback.onRewardClosed();
                        } else {
                            Activity activity = activityRef.get();
                            if (activity instanceof HostCallback) {
                                ((HostCallback) activity).onRewardClosed();
                            }
                        }
                    } else if (!isRewardMode) {
                        if (callback != null) {
                            callback.onClosed();
                        } else {
                            Activity activity = activityRef.get();
                            if (activity instanceof HostCallback) {
                                ((HostCallback) activity).onClosed();
                            }
                        }
                    }

                    // Reset suppress flag
                    suppressed = false;

                    // The flag has already been reset at this point, so the next close depends
                    // only on a fresh shouldSuppress() answer.
                    if (listener != null) {
                        listener.onClosed(reason);
                    }
                }

                @Override
                public boolean shouldSuppress() {
                    // The flag is reset first, so without an internal listener the answer is
                    // false. LottieOverlayView calls this on click just before hiding, so the
                    // stored value is in place when onClosed arrives.
                    suppressed = false;
                    if (listener != null) {
                        suppressed = listener.shouldSuppress();
                    }
                    return suppressed;
                }
            };

    public LottieOverlayHost(final Activity activity,
                             final ViewGroup parentContainer) {
        // Only weak references are kept, so the host does not keep the activity or parent alive.
        this.activityRef = new WeakReference<>(activity);
        this.parentRef = parentContainer != null ? new WeakReference<>(parentContainer) : null;
    }

    /**
     * Track overlay event with ad scene, material and request info
     */
    private void trackEvent(final String eventId, final HashMap<String, Object> properties) {
        // A passed map is filled in place. Scene, material and request keys are added only when
        // those fields are non-null.
        HashMap<String, Object> props = properties != null ? properties : new HashMap<String, Object>();
        if (adScene != null) {
            props.put("ad_scene", adScene);
        }
        if (materialId != null) {
            props.put("material_id", materialId);
        }
        if (requestId != null) {
            props.put("request_id", requestId);
        }
        try {
            // Tracking failures are caught so that they cannot interrupt showing or closing the
            // overlay.
            EventTracker.getInstance().track(eventId, props);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Show overlay (overlay will self-schedule showDelay and avoid duplicates)
     */
    public void show() {
        // No view is created when the activity is gone or finishing, when the config is missing or
        // disabled, or when the animation URL is null or empty.
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (config == null || !config.enabled) {
            return;
        }

        String animUrl = config.animationUrl;
        if (animUrl == null || animUrl.isEmpty()) {
            return; // Cannot show without animation
        }

        // Create overlay view
        overlayView = new LottieOverlayView(activity, null);
        overlayView.setConfig(config);
        // Events from the view go through overlayListener, which in turn forwards them to
        // listener, rather than going to listener directly.
        overlayView.setEventListener(overlayListener);

        // Determine parent container
        ViewGroup container;
        // A live parent container is preferred. Otherwise the window's content view is used, or
        // the decor view when there is no content view.
        if (parentRef != null && parentRef.get() != null) {
            container = parentRef.get();
        } else {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView(); // NOSONAR
            container = decorView.findViewById(android.R.id.content);
            if (container == null) {
                container = decorView;
            }
        }

        // Validate container before adding overlay
        if (container == null) {
            return;
        }

        // Create layout params based on configuration
        ViewGroup.MarginLayoutParams layoutParams;

        // Full screen fills the container. A RelativeLayout also gets rules pinning the view to
        // all four edges.
        if (config.fullScreen) {
            // Full screen mode - cover entire parent container
            if (container instanceof RelativeLayout) {
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams = relativeParams;
            } else {
                layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } else {
            // Use fixed size if specified, otherwise WRAP_CONTENT
            int width = config.width > 0
                    ? DisplayUtils.dpToPx(config.width)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            // A width or height of 0 or less means WRAP_CONTENT; positive values are dp, converted
            // to pixels.
            int height = config.height > 0
                    ? DisplayUtils.dpToPx(config.height)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;

            // Create margin layout params first
            int marginLeft = DisplayUtils.dpToPx(config.marginX);
            // marginX goes on the horizontal side the overlay is anchored to, and marginY on the
            // vertical side. Example: end-top puts marginX into the right margin and marginY into
            // the top margin.
            int marginTop = DisplayUtils.dpToPx(config.marginY);

            if (container instanceof RelativeLayout) {
                // RelativeLayout: use rules for positioning
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                        width, height);

                // Alignment 0 is start-top, 1 is end-top and 2 is start-bottom. Any other value
                // falls through to end-bottom.
                int alignment = DownloadStateChecker.toAlignment(config.position);
                switch (alignment) {
                    case 0:
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        relativeParams.setMargins(marginLeft, marginTop, 0, 0);
                        break;
                    case 2:
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        relativeParams.setMargins(marginLeft, 0, 0, marginTop);
                        break;
                    case 1:
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        relativeParams.setMargins(0, marginTop, marginLeft, 0);
                        break;
                    default:
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        relativeParams.setMargins(0, 0, marginLeft, marginTop);
                        break;
                }
                layoutParams = relativeParams;
            } else {
                // FrameLayout or other: use gravity
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                        width, height);
                // Same mapping as the RelativeLayout branch, expressed as gravity for any other
                // container.
                int alignment = DownloadStateChecker.toAlignment(config.position);
                switch (alignment) {
                    case 0:
                        frameParams.gravity = Gravity.START | Gravity.TOP;
                        frameParams.setMargins(marginLeft, marginTop, 0, 0);
                        break;
                    case 2:
                        frameParams.gravity = Gravity.START | Gravity.BOTTOM;
                        frameParams.setMargins(marginLeft, 0, 0, marginTop);
                        break;
                    case 1:
                        frameParams.gravity = Gravity.END | Gravity.TOP;
                        frameParams.setMargins(0, marginTop, marginLeft, 0);
                        break;
                    default:
                        frameParams.gravity = Gravity.END | Gravity.BOTTOM;
                        frameParams.setMargins(0, 0, marginLeft, marginTop);
                        break;
                }
                layoutParams = frameParams;
            }
        }

        // The view is added while still GONE. scheduleShow() makes it visible, at once or after
        // showDelay.
        container.addView(overlayView, layoutParams);

        overlayView.scheduleShow();
    }
}
