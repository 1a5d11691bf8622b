/*
 * Runs one splash ad's view lifecycle. The constructor builds a root RelativeLayout whose window
 * callbacks start display on attach, react to window visibility changes and tear everything down
 * on detach. Construction runs inflateViews, then initSplashComponents, then setupViews.
 * setupViews wires exposure tracking, the shake detector, the app info card, the download footer
 * and the shake button, then calls the subclass hooks prepareView and onContentReady. Once
 * attached, showAd starts the countdowns, fires render, show and exposure tracking, adds an
 * optional top notification and tries to open an overlay, while visibility changes toggle shake
 * sensing, may show an install or open reminder through the shared ApkOpenDialogManager, and
 * re-check time-over. Attach and visibility work is posted to the root layout's message queue, and
 * windowVisible, the countdown objects and clickHandler are shared across these callbacks.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.tapsdk.tapad.internal.reward.views.NotificationFrameLayout;
import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.internal.ui.views.shake.ShakeMotionView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseSplashView {
    /**
     * Built in the constructor before initialize so that each ClickTracker can be given it;
     * onCleanup sends it a DestroyEvent.
     */
    public final DownloadPresenter eventDispatcher;
    public final Context context;
    public final AdInfo adInfo;
    public final TapSplashAd.AdInteractionListener interactionListener;
    /**
     * Optional host for the overlay; when null, setupOverlay leaves the builder's own container in
     * place.
     */
    public FrameLayout overlayContainer;
    /**
     * Page countdown; stays null until initCountdown builds it, which only happens once
     * clickHandler exists, so showAd and checkTimeOver skip it otherwise.
     */
    public SplashCountdown countdownHelper;
    /**
     * Drives the skip view's text through setSkipText; startCountdown gives it a fresh ticker on
     * each call.
     */
    public SkipCountdown countdownTimer;
    /**
     * Root of the splash; its attach, detach and window-visibility callbacks drive showAd,
     * onCleanup and dispatchWindowVisibility.
     */
    public final RelativeLayout rootLayout;
    /**
     * Set synchronously on every window visibility change, before the posted handler runs, so
     * checkTimeOver sees the latest state even when handlers are still queued.
     */
    public final AtomicBoolean windowVisible = new AtomicBoolean(false);
    /**
     * Guards notifyValidShow so onAdValidShow fires at most once, whether the tracker callback or
     * onExposure gets there first.
     */
    public boolean validShowReported = false;
    public final ClickLimiter clickLimiter = new ClickLimiter();
    /**
     * Null unless setupViews found a ShakeMotionView and an activity; every shake step checks it
     * first.
     */
    public MotionSensorSetup shakeDetector;
    /**
     * Holds the video player and its flags; loadMaterial fills in the player, and onCleanup
     * pauses, releases and clears it.
     */
    public VideoPlayerState materialViewHolder;
    public ClickTracker clickHandler;
    public ViewabilityTracker viewabilityTracker;

    public AdFooter footer;
    public LinearLayout appInfoCardView;
    public FrameLayout footerContainer;
    public ShakeMotionView shakeView;
    /**
     * Set by setupOverlay from the built controller; onCleanup dismisses it and clears the
     * reference.
     */
    public OverlayController overlayManager;
    public NotificationFrameLayout notificationView;
    /**
     * Pending enableSkip task, kept so onCleanup can remove it from the root layout's queue if the
     * view detaches first.
     */
    public Runnable skipRunnable;
    public ImageView iconView;

    /**
     * Order matters: rootLayout exists before initialize because ViewabilityTracker watches it,
     * and eventDispatcher exists before it because ClickTracker takes it. setupViews then needs
     * the viewabilityTracker that initialize creates. inflateViews and prepareView are called from
     * this constructor, so in a subclass they run before that subclass's field initializers.
     */
    public BaseSplashView(Context context, AdInfo adInfo, TapSplashAd.AdInteractionListener adInteractionListener) {
        this.context = context;
        this.adInfo = adInfo;
        this.interactionListener = adInteractionListener;
        this.rootLayout = new RelativeLayout(context) {
            @Override
            public final void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Posts rather than calls showAd, so display starts only after the attach callback
                // has returned.
                BaseSplashView.this.postShowAd();
            }

            @Override
            public final void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Detach is the teardown path: dialogs, the pending skip task, sensors, the player
                // and the overlay are all released here.
                BaseSplashView.this.onCleanup();
            }

            @Override
            public final void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                BaseSplashView.this.dispatchWindowVisibility(visibility);
            }
        };
        this.eventDispatcher = createDispatcher();

        ActivityExclusions.getActivity(context);

        initialize();
        setupViews();
    }

    /**
     * Nothing happens when the skip view or its text view is missing.
     */
    public static void setSkipText(SkipView skipView, String str) {
        if (skipView != null && skipView.textView != null) {
            skipView.textView.setText(str);
        }
    }

    /**
     * Click action for the overlay. It returns true only when the click was handed to the click
     * handler and a landing page should open. It returns false when the activity is missing or
     * finishing, or when AdFooter is unavailable.
     */
    private boolean showOverlay(Activity activity) {
        if (AdFooter.isAvailable()) {
            if (activity == null || activity.isFinishing()) {
                return false;
            }

            if (this.clickHandler != null && this.adInfo != null) {
                this.clickHandler.handleClick(activity, this.adInfo, getSplashType(), "overlay");
                // The click is recorded before the landing-page check, so it counts even when this
                // returns false.
                return AdInteractionUtils.shouldOpenLandingPage(activity, eventDispatcher, this.adInfo);
            }
        }
        return false;
    }

    /**
     * Runs from the task posted by dispatchWindowVisibility, so the view may already be detached;
     * this check then skips every step, including checkTimeOver.
     */
    private void onVisibilityChanged(int visibility) {
        if (!rootLayout.isAttachedToWindow()) return;

        if (shakeDetector != null) {
            // The visible flag is true only for VISIBLE, but sensors stop only on GONE and only
            // when the ad does not allow shaking in the background; INVISIBLE leaves them running.
            boolean visible = visibility == View.VISIBLE;
            shakeDetector.visible.set(visible);
            if (adInfo != null && visibility == View.GONE && !adInfo.splashCanShakeInBack()) {
                shakeDetector.detecting.set(false);
                ShakeSensorRegistry sensor = shakeDetector.sensorRegistry;
                if (sensor != null) {
                    sensor.stop();
                    sensor.release();
                }
            }
            if (visibility == View.VISIBLE) {
                MotionSensorSetup detector = shakeDetector;
                // Detection starts once per visible period: detecting must be false, and both the
                // motion view and the sensor registry must exist.
                if (InteractionChecker.isShakeEnabled(adInfo.btnInteractionInfo) && !detector.detecting.get()
                        && detector.motionView != null && detector.sensorRegistry != null) {
                    try {
                        // detecting is set before registering and reset when neither the
                        // accelerometer nor the rotation-vector sensor registered, or when
                        // registration threw, so a later VISIBLE can try again.
                        detector.detecting.set(true);
                        boolean speedStarted = detector.registerAccelerometer(adInfo);
                        boolean rotationStarted = detector.registerRotationVector(adInfo);
                        if (!speedStarted && !rotationStarted) {
                            detector.detecting.set(false);
                        } else {
                            String.format("\ud83c\udf86 Shake detection started: Speed=%s, Rotation=%s",
                                    speedStarted ? "\u2705" : "\u274c", rotationStarted ? "\u2705" : "\u274c");
                        }
                    } catch (Exception e) {
                        TapADLogger.e("Failed to setup shake detection", e);
                        detector.detecting.set(false);
                    }
                }
            }
        }

        // The reminder dialog is tried on each VISIBLE change while attached, not only on the
        // first one.
        if (visibility == View.VISIBLE && adInfo != null) {
            Activity activity = ActivityExclusions.getActivity(this.context);
            if (activity != null) {
                ApkOpenDialogManager dialogManager = ApkOpenDialogManager.Holder.instance;
                Runnable onOpenClick = () -> notifyAdClick();
                // The check for an existing dialog and the later put both happen under the
                // manager's lock, so two views locking it cannot both pass the check.
                synchronized (dialogManager) {
                    if (!ActivityExclusions.isExcluded(activity) && adInfo != null) {
                        AppInfo appInfo = adInfo.appInfo;
                        // Requires a package name, showApkOpenDialog equal to 1 and interaction
                        // type 1; any other value skips the dialog.
                        if (appInfo != null && appInfo.packageName != null && adInfo.getShowApkOpenDialog() == 1
                                && adInfo.btnInteractionInfo.interactionType == 1) {
                            boolean installed = AppInstallUtils.isInstalled(activity, adInfo.appInfo.packageName);
                            // The downloaded-file check runs only when the package is not
                            // installed, so installed wins: dialogType is apk_open_dialog even if
                            // a downloaded APK also exists.
                            boolean downloaded = !installed && DownloadedApkChecker.check(activity, adInfo);
                            if (installed || downloaded) {
                                if (installed) {
                                    InstallTracker.getInstance().onPackageLaunched(adInfo.appInfo.packageName);
                                }
                                // Only one reminder dialog per activity
                                if ((dialogManager.dialogs.containsKey(activity) ? dialogManager.dialogs.get(activity) : null) == null) {
                                    String appName = adInfo.appInfo.appName;
                                    TrackBackData trackBackData = adInfo.trackBackData;
                                    String trackBackValue = trackBackData != null ? trackBackData.requestId : null;
                                    String trackId = adInfo.trackId;
                                    String dialogType = installed ? "apk_open_dialog" : "apk_install_dialog";
                                    // dialogId joins type and time, for example
                                    // apk_install_dialog_ followed by the current milliseconds; it
                                    // and showTime tie the show, click and dismiss events
                                    // together.
                                    String dialogId = dialogType + "_" + System.currentTimeMillis();
                                    long showTime = System.currentTimeMillis();
                                    // The button label and message differ between the installed
                                    // and the downloaded case.
                                    String positiveText = installed ? "\u6253\u5f00" : "\u5b89\u88c5";
                                    String message;
                                    if (installed) {
                                        message = appName + " \u5df2\u5b89\u88c5\u5b8c\u6210\uff0c\u662f\u5426\u7acb\u5373\u6253\u5f00\uff1f";
                                    } else {
                                        message = appName + " \u5df2\u4e0b\u8f7d\u5b8c\u6210\uff0c\u662f\u5426\u7acb\u5373\u5b89\u88c5\uff1f";
                                    }
                                    // Not cancelable, so back presses and outside taps leave it
                                    // open; only the buttons close it, and the negative button
                                    // relies on the default dismiss.
                                    Dialog dialog = new AlertDialog.Builder(activity).setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton(positiveText,
                                                    new ReminderClickListener(dialogManager, installed, activity, adInfo, onOpenClick,
                                                            trackBackValue, trackId, dialogType, dialogId, positiveText, showTime))
                                            .setNegativeButton("\u7a0d\u540e", null).create();
                                    // The dismiss handler gets the same ids and showTime as the
                                    // click listener, so its event matches this show.
                                    dialog.setOnDismissListener(new DismissHandler(dialogManager, adInfo, null, trackBackValue,
                                            trackId, dialogType, dialogId, showTime));
                                    // Dialogs already tracked are dismissed before this one is
                                    // registered for the activity.
                                    dialogManager.dismissAll();
                                    dialogManager.dialogs.put(activity, dialog);
                                    // The activation-action parameter is written to the manager's
                                    // shared parameter map, which is then applied to the reminder
                                    // monitor URLs.
                                    dialogManager.reminderParams.put("__REMINDER_ACTIVATION_ACTION__", "1");
                                    MonitorReporter.trackBatch(adInfo.reminderActivationMonitorUrls, dialogManager.reminderParams);
                                    EventTracker.getInstance().trackDialogEvent(trackBackValue, trackId, dialogType, dialogId,
                                            "activation_reminder_show", true, null);
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Re-checked after each visibility change, so a countdown that finished while the window
        // was hidden reports time-over once the window is visible again.
        checkTimeOver();
    }

    private void onCleanup() {
        ApkOpenDialogManager.Holder.instance.dismissAll();
        // Removing the task stops enableSkip from running on a detached view.
        if (skipRunnable != null) {
            this.rootLayout.removeCallbacks(skipRunnable);
            skipRunnable = null;
        }
        if (countdownHelper != null) {
            countdownHelper.start();
        }
        if (shakeDetector != null) {
            shakeDetector.detecting.set(false);
            ShakeSensorRegistry sensor = shakeDetector.sensorRegistry;
            if (sensor != null) {
                sensor.stop();
                sensor.release();
            }
        }
        if (materialViewHolder != null) {
            try {
                VideoPlayer player = materialViewHolder.player;
                // Pauses only a player that is playing, then releases it; any exception is
                // swallowed, and the surface flags below are reset either way.
                if (player != null && player.player.isPlaying()) {
                    materialViewHolder.player.pause();
                }
                if (materialViewHolder.player != null) {
                    materialViewHolder.player.release();
                }
                materialViewHolder.player = null;
                materialViewHolder.mediaPlayerWrapper = null;
            } catch (Exception e) {
                e.getMessage();
            }
            materialViewHolder.surfaceReady.set(false);
            materialViewHolder.started.set(false);
        }
        // Tells the download presenter that this splash has ended.
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new DestroyEvent());
        }
        if (shakeView != null) {
            shakeView.setOnShakeMotionClickListener(null);
        }
        if (overlayManager != null) {
            overlayManager.dismiss();
            overlayManager = null;
        }
        // Drops only the reference; the notification view itself stays inside rootLayout.
        notificationView = null;
    }

    /**
     * Runs from postShowAd once per attach; every step after the two guards assumes the view is on
     * screen.
     */
    private void showAd() {
        if (!rootLayout.isAttachedToWindow()) {
            return;
        }

        Activity activity = ActivityExclusions.getActivity(context);
        // An excluded activity gets no countdown, tracking, onAdShow or overlay.
        if (ActivityExclusions.isExcluded(activity)) {
            return;
        }

        // The page ticker is rebuilt on each showAd with this view's splash type, and its start is
        // tracked together with the configured countdown duration.
        if (countdownHelper != null && adInfo != null) {
            String type = this.getSplashType();
            countdownHelper.timer = new CountdownTicker(new PageCountdownCallback(countdownHelper, adInfo, type));
            if (adInfo.trackBackData != null) {
                HashMap eventParams = new EventBuilder().requestId(adInfo.trackBackData.requestId).trackId(adInfo.trackId)
                        .param(Long.valueOf(SplashSettings.getCountdownDuration()), "countdown_duration").param(type, "splash_type").build();
                EventTracker.getInstance().track("eae9b51d", eventParams);
            }
            countdownHelper.timer.start(new CountdownTicker.Params(adInfo));
        }

        this.startSkipCountdown();
        long startTime = System.currentTimeMillis();
        if (clickHandler != null) {
            // Start time of the splash, stored so clickHandler can relate later clicks to it.
            this.clickHandler.showTime = startTime;
        }

        // Track ad rendered event
        if (adInfo != null && adInfo.trackBackData != null) {
            HashMap customTrackMap = new HashMap<>();
            customTrackMap.put("render_type", "splash");
            EventTracker.getInstance().trackRender(AdType.SplashAd, adInfo, customTrackMap);
        }
        if (adInfo != null && adInfo.trackBackData != null) {
            HashMap eventParams = new EventBuilder().requestId(adInfo.trackBackData.requestId).trackId(adInfo.trackId)
                    .param(Long.valueOf(System.currentTimeMillis()), "show_time").param(this.getSplashType(), "splash_type").build();
            EventTracker.getInstance().track("9f154396", eventParams);
        }

        // With an enabled exposure tracker, rootLayout is watched; otherwise the view monitor URLs
        // fire at once with their headers, and onAdShow follows in either case.
        if (adInfo != null) {
            TapADTrackerObject trackerObject = adInfo.tapADTrackerObject;
            ExposureTrackerObject exposureTracker = trackerObject == null ? null : trackerObject.exposureTrackerObject;
            if (exposureTracker != null && exposureTracker.enabled) {
                exposureTracker.startTracking(rootLayout);
            } else {
                List<String> viewMonitorUrls = adInfo.viewMonitorUrls;
                List<DynamicHeader> viewMonitorHeaders = adInfo.getViewMonitorHeaderListWrapper();
                MonitorReporter.trackEventsWithFilter(viewMonitorUrls, null, viewMonitorHeaders);
            }
            if (interactionListener != null) {
                interactionListener.onAdShow();
            }
        }

        // Subclass hook, called after onAdShow and before the notification and overlay are added.
        onAdRendered();

        // The top notification is added only when the ad carries a notification config.
        if (adInfo != null && adInfo.getNotificationConfig() != null) {
            RewardConfig config = adInfo.getNotificationConfig();
            notificationView = new NotificationFrameLayout(context);
            // 12 dp of padding rounded to the nearest pixel: with density 2.625, 31.5 plus 0.5
            // gives 32.
            int padding = (int) (context.getResources().getDisplayMetrics().density * 12.0F + 0.5F);
            notificationView.setPadding(padding, padding, padding, padding);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rootLayout.addView(notificationView, params);

            NotificationFrameLayout notification = notificationView;
            ArrayList firstList = new ArrayList<>();
            ArrayList secondList = new ArrayList<>();
            MaterialInfo materialInfo = adInfo.materialInfo;
            String iconUrl = "";
            // Title and description fall back when materialInfo is null, and the icon URL is
            // replaced only when appInfo has an icon image.
            String title = materialInfo == null ? "" : materialInfo.title;
            String description = materialInfo == null ? "" : materialInfo.description;
            AppInfo appInfo = adInfo.appInfo;
            if (appInfo != null) {
                ImageInfo appIcon = appInfo.appIconImage;
                if (appIcon != null) {
                    iconUrl = appIcon.imageUrl;
                }
            }
            new ArrayList<>(firstList);
            new ArrayList<>(secondList);
            SplashNotificationListener notificationListener = new SplashNotificationListener(this);
            notification.config = config;
            notification.listener = notificationListener;
            ImageView iconView = notification.findViewById(R.id.tapad_reward_popup_notification_icon);
            // Corner radius of 18 dp, converted to pixels for the icon's rounded-corner transform.
            int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0F, iconView.getResources().getDisplayMetrics());
            RequestBuilder<Drawable> iconRequest = Glide.with(iconView).load(iconUrl);
            int defaultIcon = R.drawable.tapad_app_icon_default;
            // The default app icon serves as both placeholder and error image, so a failed load
            // still shows an icon.
            iconRequest.placeholder(defaultIcon).error(defaultIcon)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerRadius))).into(iconView);
            ((TextView) notification.findViewById(R.id.tapad_reward_popup_notification_title)).setText(title);
            ((TextView) notification.findViewById(R.id.tapad_reward_popup_notification_desc)).setText(description);
            // The cast holds because the view was added with RelativeLayout.LayoutParams, a
            // MarginLayoutParams subclass; the config's dp top margin replaces the current one.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) notification.getLayoutParams();
            layoutParams.topMargin = DisplayUtils.dpToPx(config.topMarginDp);
            notification.setLayoutParams(layoutParams);
            notificationView.setVisibility(View.GONE);
            notificationView.show();
        }

        // Runs last and returns at once when activity is null; it also stays out of the way of a
        // reminder dialog.
        this.setupOverlay(activity);
    }

    /**
     * Used as the reminder dialog's open-click action.
     */
    private void notifyAdClick() {
        if (interactionListener != null) {
            interactionListener.onAdClick();
        }
    }

    /**
     * Posted by startSkipCountdown to run after its delay.
     */
    private void enableSkip() {
        SkipView skipView = this.getSkipView();

        if (skipView != null) {
            skipView.setSkipEnabled(true);
        }
    }

    /**
     * Ignored when no activity can be resolved or clickHandler is missing.
     */
    private void onShakeClicked() {
        Activity activity = ActivityExclusions.getActivity(context);
        if (activity != null && clickHandler != null) {
            this.clickHandler.onShakeClick(activity, adInfo);
        }
    }

    /**
     * Called from setupViews after the shake button is set up and before onContentReady.
     */
    public abstract void prepareView();

    /**
     * windowVisible updates right away; the rest is posted so it runs on the UI queue after the
     * current callback.
     */
    public final void dispatchWindowVisibility(int visibility) {
        windowVisible.set(visibility == View.VISIBLE);
        this.rootLayout.post(() -> onVisibilityChanged(visibility));
    }

    public abstract void onLayoutChanged(int width, int height);

    /**
     * Called from the constructor after initialize; adInfo and viewabilityTracker are dereferenced
     * without checks, so both must be non-null here.
     */
    public final void setupViews() {
        Activity activity = ActivityExclusions.getActivity(context);

        ExposureTrackerObject exposureTracker = adInfo.tapADTrackerObject == null
                ? null
                : adInfo.tapADTrackerObject.exposureTrackerObject;
        this.viewabilityTracker.exposureMonitor.setTracker(exposureTracker);

        if (this.adInfo.tapADTrackerObject != null) {
            // Lets the ad's tracker report a valid show directly; validShowReported keeps it to
            // one report even if onExposure also fires.
            this.adInfo.tapADTrackerObject.visibilityCallback = this::notifyValidShow;
        }

        // The detector is built from getShakeView(), while setupShakeView below works on the
        // shakeView field.
        ShakeMotionView shakeView = getShakeView();
        // The shake detector is built only for a shake view with a resolvable activity.
        // Otherwise shakeDetector stays null and all shake handling is skipped.
        if (shakeView instanceof ShakeMotionView && activity != null) {
            MotionSensorSetup detector = new MotionSensorSetup(activity, shakeView);
            shakeDetector = detector;
            detector.listener = new SplashShakeListener(this);
            if (detector.activity != null && adInfo != null) {
                // Sensor registration itself happens in onVisibilityChanged on a VISIBLE change.
                detector.sensorRegistry = ShakeSensorRegistry.create(detector.activity, new ShakeSensorCallback(detector, adInfo), adInfo);
            }
        }

        if (appInfoCardView != null && adInfo != null) {
            try {
                AppInfoCard.Builder builder = new AppInfoCard.Builder(this.context, this.adInfo);
                builder.callback = new SplashAppInfoCardListener(this);
                builder.interactionHandler = eventDispatcher;
                TrackBackData trackBackData = adInfo.trackBackData;
                builder.requestId = trackBackData != null ? trackBackData.requestId : null;
                AppInfoCard appInfoCard = new AppInfoCard(builder);
                // Card data comes from the builder when present and is otherwise derived from
                // adInfo; when there is still none, the placeholder is hidden.
                if (appInfoCard.cardData == null) {
                    appInfoCard.cardData = AppCardDataFactory.create(appInfoCard.adInfo);
                }

                if (appInfoCard.cardData != null) {
                    // The placeholder is swapped for the built card at the same index with its
                    // layout params and id, so layout rules naming that id still resolve; without
                    // a parent, the placeholder itself is just made visible.
                    ViewGroup parent = (ViewGroup) appInfoCardView.getParent();
                    if (parent != null) {
                        int idx = parent.indexOfChild(appInfoCardView);
                        ViewGroup.LayoutParams cardParams = appInfoCardView.getLayoutParams();
                        parent.removeViewAt(idx);
                        LinearLayout newCardView = appInfoCard.createView();
                        newCardView.setLayoutParams(cardParams);
                        newCardView.setId(appInfoCardView.getId());
                        parent.addView(newCardView, idx);
                        appInfoCardView = newCardView;
                    }
                    appInfoCardView.setVisibility(View.VISIBLE);
                } else {
                    appInfoCardView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any failure hides the card instead of leaving a half-built view.
                TapADLogger.e("AppInfoCard setup failed", e);
                appInfoCardView.setVisibility(View.GONE);
            }
        }

        // The footer appears only for download-type interactions; it is built once, collapsed, and
        // only when a container exists.
        if (adInfo != null && AdInteractionUtils.isDownloadInteraction(adInfo)) {
            try {
                if (footer == null && footerContainer != null) {
                    AdFooter.Config options = new AdFooter.Config();
                    options.expanded = false;
                    footer = new AdFooter(context, options, adInfo);
                    footerContainer.addView(footer.view);
                    footerContainer.setVisibility(View.VISIBLE);
                }

                if (footer != null) {
                    footer.view.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // A failure hides both the footer view and its container.
                TapADLogger.e("AdFooter setup failed", e);
                if (footer != null) {
                    footer.view.setVisibility(View.GONE);
                }
                if (footerContainer != null) {
                    footerContainer.setVisibility(View.GONE);
                }
            }
        }

        // The shake button is set up first, then the subclass's prepareView, then onContentReady.
        setupShakeView();
        prepareView();
        onContentReady();
    }

    /**
     * Skipped when the reminder dialog can show or is already showing for this activity, so the
     * overlay and the dialog do not appear together.
     */
    public final void setupOverlay(Activity activity) {
        if (activity == null || adInfo == null) {
            return;
        }

        ApkOpenDialogManager dialogManager = ApkOpenDialogManager.Holder.instance;
        if (dialogManager.canShowApkOpenDialog(activity, adInfo) || dialogManager.isDialogShowing(activity)) {
            return;
        }

        try {
            OverlayController.Builder builder = new OverlayController.Builder(activity);
            builder.scene = "splash";
            builder = builder.setAdInfo(adInfo);
            builder.callback = new RewardOverlayCallback(this);
            // The overlay's click runs showOverlay with the activity captured here.
            builder.clickHandler = () -> showOverlay(activity);

            if (overlayContainer != null) {
                builder.container = overlayContainer;
            }

            overlayManager = builder.build().show();
        } catch (Exception e) {
            // Errors are logged, and overlayManager keeps its previous value.
            TapADLogger.e("SplashViewManager: Failed to setup overlay", e);
        }
    }

    /**
     * Called before initialize; the listener reads the eventDispatcher field only when a callback
     * fires, by which time the constructor has assigned it, and only the paused callback acts.
     */
    public final DownloadPresenter createDispatcher() {
        return new DownloadPresenter(
                this.context,
                new DownloadPresenter.AdReadyListener() {
                    @Override
                    public final void onDownloadCompleted() {
                    }

                    @Override
                    public final void onDownloadFailed() {
                    }

                    @Override
                    public final void onDownloadCanceled() {
                    }

                    @Override
                    public final void onInstallReady() {
                    }

                    @Override
                    public final void onDownloadPending() {
                    }

                    @Override
                    public final void onAdReady() {
                    }

                    @Override
                    public final void onProgress(int progress) {
                    }

                    @Override
                    public final void onDownloadPaused() {
                        // When the download pauses, an InstallEvent for this ad is sent
                        // through the same dispatcher.
                        if (adInfo != null) {
                            eventDispatcher.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
                        }
                    }
                },
                null,
                AdType.SplashAd
        );
    }

    /**
     * First step of construction, run before the trackers and click handling exist.
     */
    public abstract void inflateViews();

    /**
     * Posting defers showAd until after the attach callback returns.
     */
    public final void postShowAd() {
        this.rootLayout.post(this::showAd);
    }

    public final void initialize() {
        this.inflateViews();
        this.initSplashComponents();
    }

    public final void initSplashComponents() {
        // The tracker watches rootLayout and calls onExposure.
        viewabilityTracker = new ViewabilityTracker(this.rootLayout, this::onExposure);

        // countdownHelper is normally still null here, so this first ClickTracker has no countdown
        // until initCountdown replaces it.
        clickHandler = new ClickTracker(countdownHelper, eventDispatcher);
        clickHandler.listener = new ClickTracker.Listener() {
            @Override
            public final void onAdClick() {
                if (interactionListener != null) {
                    interactionListener.onAdClick();
                }
            }

            @Override
            public final void onAdSkip() {
                // A skip notifies the listener, closes reminder dialogs and stops shake sensing,
                // while the player and overlay are left to onCleanup.
                if (interactionListener != null) {
                    interactionListener.onAdSkip();
                }
                ApkOpenDialogManager.Holder.instance.dismissAll();
                if (shakeDetector != null) {
                    shakeDetector.detecting.set(false);
                    ShakeSensorRegistry sensor = shakeDetector.sensorRegistry;
                    if (sensor != null) {
                        sensor.stop();
                        sensor.release();
                    }
                }
            }
        };
    }

    /**
     * Builds the skip countdown once, and nothing happens without a skip view or once
     * countdownTimer exists. countdownHelper and a new ClickTracker are made only if clickHandler
     * already exists, so a call before initSplashComponents creates countdownTimer alone, and
     * later calls then do nothing.
     */
    public final void initCountdown() {
        SkipView skipView = this.getSkipView();
        if (skipView != null && countdownTimer == null) {
            // Each countdown text goes straight to the skip view.
            countdownTimer = new SkipCountdown(str -> setSkipText(skipView, str));
            countdownTimer.listener = new SkipCountdown.CountdownListener() {
            };

            if (clickHandler != null) {
                countdownHelper = new SplashCountdown(this);
                if (clickHandler != null) {
                    // Replaces the ClickTracker from initSplashComponents, so its listener becomes
                    // SplashClickListener.
                    clickHandler = new ClickTracker(countdownHelper, eventDispatcher);
                    clickHandler.listener = new SplashClickListener(this);
                }
            }
        }
    }

    /**
     * Example: the countdown is finished, the window is visible, there was no skip, time-over has
     * not been reported and clickHandler is set, so onAdTimeOver fires and the flag is set. With
     * no listener the flag stays unset and the check repeats on later calls.
     */
    public final void checkTimeOver() {
        if (countdownHelper != null && countdownHelper.controller.state.finished.get() && windowVisible.get()
                && !countdownHelper.controller.state.timeOverNotified.get()
                && !countdownHelper.controller.state.skipped.get() && clickHandler != null) {
            if (interactionListener != null) {
                interactionListener.onAdTimeOver();
                countdownHelper.controller.state.timeOverNotified.set(true);
            }
        }
    }

    /**
     * onAdValidShow fires at most once per instance; with no listener nothing is recorded.
     */
    public final void notifyValidShow() {
        if (this.interactionListener != null && !validShowReported) {
            validShowReported = true;
            this.interactionListener.onAdValidShow();
        }
    }

    /**
     * Called from showAd after onAdShow.
     */
    public abstract void onAdRendered();

    /**
     * Last step of setupViews.
     */
    public abstract void onContentReady();

    /**
     * May return null; skip text, the skip delay and initCountdown then do nothing.
     */
    public abstract SkipView getSkipView();

    /**
     * Runs from viewabilityTracker; the exposure event needs trackBackData, but the valid-show
     * notice is sent either way.
     */
    public final void onExposure() {
        if (viewabilityTracker != null && this.adInfo != null && this.adInfo.trackBackData != null) {
            HashMap customParams = new HashMap<>();
            customParams.put("visibility_pixels", 0);
            EventTracker.getInstance().trackExposure(this.adInfo.trackBackData.requestId, this.adInfo.trackId, 100, 1000L, customParams);
        }
        this.notifyValidShow();
    }

    /**
     * Skip is disabled right away and re-enabled after the computed delay in milliseconds.
     */
    public final void startSkipCountdown() {
        SkipView skipView = this.getSkipView();
        if (skipView == null) {
            return;
        }
        skipView.setSkipEnabled(false);

        final long maxDelay = 5000L;
        long delay = 2000L;

        // Skip becomes available after the longest enabled exposure rule duration, capped at five seconds
        if (this.adInfo != null && this.adInfo.tapADTrackerObject != null) {
            ExposureTrackerObject exposureTracker = this.adInfo.tapADTrackerObject.exposureTrackerObject;
            if (exposureTracker != null) {
                long longestRule = 0;
                if (exposureTracker.timeRuleEnabled && exposureTracker.timeRuleDuration > 0) {
                    longestRule = exposureTracker.timeRuleDuration;
                }
                if (exposureTracker.videoRuleEnabled && exposureTracker.videoRuleDuration > longestRule) {
                    longestRule = exposureTracker.videoRuleDuration;
                }
                if (exposureTracker.areaRuleEnabled && exposureTracker.areaRuleDuration > longestRule) {
                    longestRule = exposureTracker.areaRuleDuration;
                }
                // With an enabled 3000 time rule, an enabled 4000 video rule and a disabled area
                // rule, longestRule is 4000 and so is delay. With no enabled positive rule, or no
                // tracker, it stays 2000, and an enabled 7000 area rule is cut to 5000 below.
                delay = longestRule > 0 ? longestRule : delay;
            }
        }

        delay = Math.min(delay, maxDelay);
        // Stored so onCleanup can cancel it.
        skipRunnable = () -> enableSkip();
        this.rootLayout.postDelayed(skipRunnable, delay);
    }

    /**
     * Video wins over image: the first video entry is used when present, otherwise the first
     * image; materialInfo must be non-null.
     */
    public final void loadMaterial() {
        if (this.materialViewHolder == null || adInfo == null) {
            return;
        }

        if (adInfo.materialInfo.videoInfoList != null && !adInfo.materialInfo.videoInfoList.isEmpty() && adInfo.materialInfo.videoInfoList.get(0) != null) {
            VideoPlayerState holder = materialViewHolder;
            VideoInfo info = adInfo.materialInfo.videoInfoList.get(0);
            if (info != null) {
                holder.videoView.setVisibility(View.VISIBLE);
                // The cover image is loaded into its own view alongside the video surface.
                Glide.with(holder.coverImage).load(info.coverImage.imageUrl).into(holder.coverImage);
                SurfaceMediaPlayerWrapper videoCallback = new SurfaceMediaPlayerWrapper();
                TrackBackData trackBackData = adInfo.trackBackData;
                String trackBackValue = trackBackData != null ? trackBackData.requestId : null;
                // The player is stored in the holder before setDataSource, so onCleanup can
                // release it even if the source fails.
                VideoPlayer player = holder.player = new VideoPlayer(videoCallback, trackBackValue, adInfo.trackId, "Splash");
                holder.mediaPlayerWrapper = videoCallback;
                try {
                    player.setDataSource(this.context, Uri.parse(info.url));
                } catch (Exception e) {
                    // A bad source leaves the player in the holder but skips the surface callback
                    // and bindPlayer.
                    e.getMessage();
                    return;
                }
                SurfaceView surfaceView = holder.videoView;
                if (surfaceView != null) {
                    // SurfaceCallback handles the surface lifecycle for the holder.
                    surfaceView.getHolder().addCallback(new SurfaceCallback(holder));
                }
                holder.bindPlayer();
            }
        } else if (adInfo.materialInfo.imageInfoList != null && !adInfo.materialInfo.imageInfoList.isEmpty() && adInfo.materialInfo.imageInfoList.get(0) != null) {
            VideoPlayerState holder = materialViewHolder;
            // Image ads hide the video surface.
            holder.videoView.setVisibility(View.GONE);
            ImageInfo info = adInfo.materialInfo.imageInfoList.get(0);
            if (info != null) {
                // Only a known portrait size switches to CENTER_CROP: 1080 by 1920 crops, while
                // 1920 by 1080 or a zero dimension keeps the current scale type.
                if (info.width > 0 && info.height > 0 && info.height > info.width) {
                    holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // ImageLoadListener receives the load result for the holder.
                Glide.with(holder.coverImage).load(info.imageUrl).listener(new ImageLoadListener(holder)).into(holder.coverImage);
            }
        }
    }

    /**
     * Needs both the shakeView field and adInfo; otherwise the view is left untouched.
     */
    public final void setupShakeView() {
        if (this.shakeView == null || this.adInfo == null) {
            return;
        }

        try {
            InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
            // whiteMode is true only when shake interaction is enabled; it picks the button text
            // and whether the shake icon shows.
            boolean whiteMode = btnInteractionInfo != null && InteractionChecker.isShakeEnabled(btnInteractionInfo);
            String buttonText = AdInteractionUtils.getButtonText(adInfo, whiteMode);

            try {
                shakeView.setShakeText(buttonText);
                shakeView.setShakeIconVisible(whiteMode);
            } catch (Throwable ignored) {
            }
            // Text or icon failures are ignored above, so the click listener and visibility are
            // still set.
            shakeView.setOnShakeMotionClickListener(() -> onShakeClicked());
            shakeView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any other failure hides the view.
            TapADLogger.e("ShakeMotion setup failed", e);
            shakeView.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the countdown start in showAd, but for the skip countdown. A new timer is built each
     * time it is called.
     */
    public final void startCountdown() {
        if (this.countdownTimer != null && this.adInfo != null) {
            String splashType = this.getSplashType();
            this.countdownTimer.timer = new CountdownTicker(new SkipCountdownCallback(countdownTimer, adInfo, splashType));
            if (adInfo.trackBackData != null) {
                long countdownDuration = SplashSettings.getCountdownDuration();
                HashMap eventParams = new EventBuilder().requestId(adInfo.trackBackData.requestId).trackId(adInfo.trackId)
                        .param(Long.valueOf(countdownDuration), "countdown_duration").param(splashType, "splash_type").build();
                // Sent with the same event id as the page countdown start in showAd, carrying this
                // view's splash type.
                EventTracker.getInstance().track("eae9b51d", eventParams);
            }
            this.countdownTimer.timer.start(new CountdownTicker.Params(adInfo));
        }
    }

    /**
     * Reported as splash_type in tracking and passed to the click handler on overlay clicks.
     */
    public abstract String getSplashType();

    /**
     * Only a non-null ShakeMotionView with a resolvable activity gets a shake detector.
     */
    public abstract ShakeMotionView getShakeView();
}
