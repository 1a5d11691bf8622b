/*
 * Shows a playable ad in a portrait WebView and reports its lifecycle to a listener looked up in
 * AdEventHub. onCreate checks the intent extras and finishes early if any is missing; otherwise
 * initViews builds the loading overlay, web view, download presenter, timer controller and
 * controls. The page's game callbacks are posted to the UI thread and drive exposure, completion,
 * the skip control and mute sync, with flags such as exposureReported, finishReported and
 * closeReported keeping each report to one send. The timer controller's state (0 to 3 as compared
 * here) decides what the skip button does and whether the completion banner is paused, resumed or
 * released.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.ActivityTracker;
import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.AdEventHub;
import com.tapsdk.tapad.AdPermissionDialog;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.AdShowEvent;
import com.tapsdk.tapad.ShakeSensorRegistry;
import com.tapsdk.tapad.AdTimerController;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ApkOpenDialogManager;
import com.tapsdk.tapad.DestroyEvent;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.H5MraidEventTracker;
import com.tapsdk.tapad.ExposureMonitor;
import com.tapsdk.tapad.FeedbackConfig;
import com.tapsdk.tapad.GameCallback;
import com.tapsdk.tapad.ActivationEvent;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.PlayablePortraitProgressListener;
import com.tapsdk.tapad.RewardStates;
import com.tapsdk.tapad.PlayablePortraitTimerListener;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.VisibilityEvent;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.internal.ui.views.banner.NewRewardCompleteBannerView;
import com.tapsdk.tapad.internal.ui.views.compliance.ComplianceView;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.internal.ui.views.playable.PlayableCompleteView;
import com.tapsdk.tapad.internal.ui.views.playable.PlayableDrawerInteractionView;
import com.tapsdk.tapad.internal.ui.views.playable.PlayableLoadingPageView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

public class Stub_Playable_Portrait_Activity extends Activity {
    /**
     * Handed to drawerView.bindAdInfo in handlePageReady, so clicks in the drawer reach the
     * listener as onAdClick through dispatchActivationEvent.
     */
    public final ActionCallback clickAction = this::dispatchActivationEvent;
    public MRAIDWebView webView;
    public PlayableDrawerInteractionView drawerView;
    public AdTimerController rewardController;
    /**
     * Set by handlePlayEnd before onVideoComplete is called, so a repeated game-end callback does
     * not report completion twice.
     */
    public volatile boolean finishReported = false;
    public RelativeLayout rootLayout;
    public ComplianceView complianceView;
    public PlayableCompleteView completeView;
    public FrameLayout countDownLayout;
    public TextView countDownText;
    public View skipPlaceHolder;
    public AdRequest adRequest;
    public DownloadPresenter downloadPresenter;
    public View skipDivider;
    public TextView skipText;
    public ImageView volumeImage;
    /**
     * Toggled by the volume button, by the loading view's sound toggle and by the page's mute
     * listener. Its starting value of 0 gives the sound-off icon in initViews.
     */
    public int soundOn = 0; // 0-静音, 1-有声
    /**
     * Set by showAbortDialog and cleared by onPermissionDialogDismiss. While it is true, neither a
     * second abort dialog nor the APK open dialog is shown.
     */
    public boolean dialogShowing = false;
    public boolean visibilityReported = false;
    /**
     * Taken from AdEventHub.listeners under eventId. Every report method returns or skips its
     * callback while this is null.
     */
    public volatile AdEventHub.AdEventListener playableListener;
    public AdInfo adInfo = null;
    public ExposureMonitor viewabilityTracker;
    /**
     * Integer.MIN_VALUE means no id. onCreate finishes when the c_id extra is absent, and
     * onDestroy removes the hub entry only for a real id.
     */
    public int eventId = Integer.MIN_VALUE;
    /**
     * Becomes true on the first onAdShow from either handlePageReady or handlePlayEnd.
     * dispatchCloseEvent also checks it, so no close is sent before a show.
     */
    public volatile boolean exposureReported = false;
    /**
     * Once true, dispatchCloseEvent returns at once. The first close that is actually delivered
     * decides its FeedbackConfig, including the null one sent from onDestroy.
     */
    public boolean closeReported = false;
    /**
     * Keeps onSkipShown to one call even if the page reports a render failure more than once.
     */
    public volatile boolean skipShownReported = false;
    public View volumePlaceHolder;
    /**
     * Non-null from dialog creation until its dismiss action runs. Together with dialogShowing, it
     * blocks a second abort dialog.
     */
    public AdPermissionDialog permissionDialog = null;

    /**
     * The ad type is reported as RewardedAd, as the download presenter below is created with.
     */
    public static AdShowEvent buildShowEvent(Stub_Playable_Portrait_Activity activity) {
        final AdShowEvent.Builder builder = new AdShowEvent.Builder();
        builder.adType = AdType.RewardedAd;
        builder.extras.put("render_type", "playable_portrait");
        builder.extras.put("orientation", "portrait");
        builder.extras.put("material_type", "webview");

        // A null web view or a null or empty map sends control to the else branch, which adds only
        // render_type to params.
        Map<String, Object> webViewInfo = activity.webView == null
                ? null
                : activity.webView.getPlayableAdShownParams();

        if (webViewInfo != null && !webViewInfo.isEmpty()) {
            for (Map.Entry<String, Object> entry : webViewInfo.entrySet()) {
                // Entries with a null key or value are skipped. For example, {a=1, b=null} gives
                // params {a=1}, and render_type is not added because the map was not empty.
                if ((entry.getKey() != null) && (entry.getValue() != null)) {
                    builder.params.put(entry.getKey(), entry.getValue());
                }
            }
        } else {
            builder.params.put("render_type", "playable_portrait");
        }

        return new AdShowEvent(builder);
    }

    /**
     * The dialog's dismiss listener: it clears the dialog state and resumes the timer.
     */
    private void onPermissionDialogDismiss() {
        // Clearing both fields lets showAbortDialog open a new dialog later. The timer is resumed
        // here even when onContinue has already resumed it.
        permissionDialog = null;
        dialogShowing = false;
        if (rewardController != null) {
            rewardController.handleEvent(new AdTimerController.ResumeEvent());
        }
    }

    // 跳过事件点击
    private void onSkipClick(View v) {
        // 是否进行上报数据
        boolean isNotify = true;
        // Style 0 tests state 2 by equality, while the other styles use
        // DownloadStateChecker.isState(2, state); the rest of the two branches is the same. In
        // state 2 the timer is finished. In state 3, once the timer has started, a skip close is
        // reported and the activity finishes. Any other state opens the abort dialog.
        if (adInfo.renderStyles.style == 0) {
            if (rewardController != null && rewardController.state == 2) {
                rewardController.finish();
            } else if (rewardController != null &&
                    rewardController.state == 3 &&
                    rewardController.timerStarted) {
                FeedbackConfig.Builder feedbackBuilder = new FeedbackConfig.Builder()
                        .putExtra("portrait", "playable_type");
                if (rewardController.state != 0) {
                    // reward_state carries RewardStates.typeName of the current timer state next
                    // to the fixed playable_type extra.
                    feedbackBuilder.putExtra(RewardStates.typeName(rewardController.state), "reward_state");
                }
                feedbackBuilder.primaryLabel = "skip";
                feedbackBuilder.closeLabel = "user_initiated";
                FeedbackConfig event = new FeedbackConfig(feedbackBuilder);
                // dispatchCloseEvent sends this only if exposure was already reported. Either way,
                // finish() follows, so onDestroy's own close attempt then finds closeReported set
                // or exposure still missing.
                dispatchCloseEvent(event);
                finish();
                isNotify = false;
            } else {   // 弹窗提示是否继续游戏.
                showAbortDialog();
            }
        } else {
            if (rewardController != null
                    && DownloadStateChecker.isState(2, rewardController.state)) {
                rewardController.finish();
            } else if (rewardController != null
                    && rewardController.state == 3
                    && rewardController.timerStarted) {
                FeedbackConfig.Builder builder = new FeedbackConfig.Builder()
                        .putExtra("portrait", "playable_type");
                if (rewardController.state != 0) {
                    builder.putExtra(RewardStates.typeName(rewardController.state), "reward_state");
                }
                builder.primaryLabel = "skip";
                builder.closeLabel = "user_initiated";
                FeedbackConfig event = new FeedbackConfig(builder);

                dispatchCloseEvent(event);
                finish();
                isNotify = false;
            } else {   // 弹窗提示是否继续游戏.
                showAbortDialog();
            }
        }

        // isNotify is cleared only on the close-and-finish path. Finishing the timer in state 2
        // and opening the abort dialog both still call onSkippedVideo.
        if (isNotify) {
            // 用户点击了跳过按钮
            if (playableListener != null) {
                playableListener.onSkippedVideo();
            }
        }
    }

    /**
     * Called on every onResume. It does nothing without a package name or while the abort dialog
     * is up. Otherwise ApkOpenDialogManager decides through canShowApkOpenDialog whether to show
     * anything.
     */
    public final void showApkOpenDialog() {
        if (adInfo == null
                || adInfo.appInfo == null || adInfo.appInfo.packageName == null) {
            return;
        }

        if (dialogShowing) {
            return;
        }

        if (ApkOpenDialogManager.Holder.instance.
                canShowApkOpenDialog(this, adInfo)) {
            ApkOpenDialogManager.Holder.instance.
                    showApkOpenDialog(this, adInfo, new ApkOpenDialogManager.DialogListener() {
                        @Override
                        public void onShow() {
                            // While the dialog shows, the timer and the web view are paused.
                            // onDismiss resumes them in the reverse order.
                            if (rewardController != null) {
                                rewardController.handleEvent(new AdTimerController.PauseEvent());
                            }
                            if (webView != null) {
                                webView.onPause();
                            }
                        }

                        @Override
                        public void onDismiss() {
                            if (webView != null) {
                                webView.onResume();
                            }
                            if (rewardController != null) {
                                rewardController.handleEvent(new AdTimerController.ResumeEvent());
                            }
                        }
                    }, this::showActivationDialog);
        }
    }

    /**
     * Builds an ActivationEvent with builder argument 0 and source activation_dialog, then routes
     * it through dispatchActivationEvent, so it reaches the listener as onAdClick.
     */
    private void showActivationDialog() {
        ActivationEvent.Builder builder = new ActivationEvent.Builder(0);
        builder.source = "activation_dialog";
        ActivationEvent event = new ActivationEvent(builder);
        dispatchActivationEvent(event);
    }

    private void onVolumeClick(View v) {
        // Flips soundOn, then passes the inverse to the page's window.forceMuted. For example, 0
        // becomes 1, the page gets forceMuted(false) and the icon becomes tapad_ic_sound_on.
        if (soundOn == 0) {
            soundOn = 1;
        } else {
            soundOn = 0;
        }
        if (soundOn == 1) {
            if (webView != null) {
                webView.evaluateJavascript("window.forceMuted(false);", null);
            }
        } else {
            if (webView != null) {
                webView.evaluateJavascript("window.forceMuted(true);", null);
            }
        }
        int imageResource = soundOn == 1 ? R.drawable.tapad_ic_sound_on
                : R.drawable.tapad_ic_sound_off;
        volumeImage.setImageResource(imageResource);
    }

    /**
     * onCreate calls this only after adInfo, adRequest and the listener are set. Its order
     * matters: the loading overlay is added first so it covers the page, the game callback is
     * registered before the timer and views it uses are assigned, and the volume and skip
     * listeners come last.
     */
    public final void initViews(Activity activity) {
        PlayableLoadingPageView loadingView = new PlayableLoadingPageView(this, 0);
        RelativeLayout.LayoutParams loadingViewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout = findViewById(R.id.rootRelativeLayout);
        // MATCH_PARENT inside rootLayout lets the loading view cover the playable until its
        // onDismiss or handlePlayEnd removes it.
        rootLayout.addView(loadingView, loadingViewLayout);
        loadingView.setup(adInfo, this, new PlayableLoadingPageView.Callback() {
            @Override
            public boolean isMuted() {
                // The loading page reads mute from soundOn.
                return soundOn == 0;
            }

            @Override
            public void onDismiss() {
                // The view is removed from whatever parent it has, and only if it still has one,
                // so a second dismiss does nothing.
                if (loadingView.getParent() != null) {
                    ((ViewGroup) loadingView.getParent()).removeView(loadingView);
                }
            }

            @Override
            public void onClose() {
                showAbortDialog();
            }

            @Override
            public void onToggleSound() {
                // Only soundOn flips here. No forceMuted script runs and volumeImage is not
                // updated until the next volume click or mute callback.
                soundOn = soundOn == 0 ? 1 : 0;
            }
        });

        completeView = findViewById(R.id.playableCompleteView);

        webView = findViewById(R.id.playableMRAIDWebView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setPlayableTrackingRenderType("playable_portrait");
        // The H5 event tracker is attached only when trackBackData is present. It is built from
        // its requestId, the ad's trackId and the fixed label Playable.
        if (adInfo != null && adInfo.trackBackData != null) {
            H5MraidEventTracker eventTracker = new H5MraidEventTracker(adInfo.trackBackData.requestId, adInfo.trackId,
                    "Playable");
            webView.setEventTracker(eventTracker);
        }

        // Only the first HTML entry's url is loaded. A missing or empty list leaves the web view
        // without a page.
        if (adInfo != null && adInfo.materialInfo != null
                && adInfo.materialInfo.htmlInfoList != null && adInfo.materialInfo.htmlInfoList.size() > 0) {
            final String url = adInfo.materialInfo.htmlInfoList.get(0).url;
            webView.loadUrl(url);
        }

        // Each callback below posts its helper with runOnUiThread, so the helpers touch views on
        // the UI thread whichever thread the page calls from.
        webView.setGameLifeCircleInterface(new GameCallback() {
            // Runs on render failure. It reports onSkipShown once and moves the timer from state 1
            // to 2. It then shows the control with the skip label, or the close label in state 3,
            // and hides the volume placeholder. Without a timer controller, no view changes.
            private void showSkipButton() {
                if (playableListener != null && !skipShownReported) {
                    skipShownReported = true;
                    playableListener.onSkipShown();
                }
                if (rewardController != null) {
                    if (rewardController.state == 1) {
                        rewardController.state = 2;
                    }
                    if (rewardController.state != 3) {
                        skipText.setText(R.string.tapad_btn_skip);
                    } else {
                        skipText.setText(R.string.tapad_btn_close);
                    }
                    skipText.setVisibility(android.view.View.VISIBLE);
                    skipDivider.setVisibility(View.VISIBLE);

                    volumePlaceHolder.setVisibility(View.GONE);
                }
            }

            private void triggerDrawerClick(final Activity activity) {
                if (drawerView != null) {
                    // The drawer click is only suppressed when the button interaction type is 1
                    // and downloadPresenter.getDownloadStatus() returns 2. Every other case forwards
                    // the click.
                    if ((adInfo.btnInteractionInfo == null || adInfo.btnInteractionInfo.interactionType != 1)
                            || downloadPresenter == null
                            || downloadPresenter.getDownloadStatus() != 2) {
                        drawerView.handleAreaClick(activity, 0);
                    }
                }
            }

            // Runs when the page reports game end, which may come before or after page ready.
            private void handlePlayEnd(PlayableLoadingPageView loadingView) {
                // exposureReported is shared with handlePageReady, so onAdShow and the show's
                // monitors are sent once, whichever of page-ready or play-end arrives first.
                boolean firstShow = !exposureReported;
                if (playableListener != null && !exposureReported) {
                    exposureReported = true;
                    playableListener.onAdShow(buildShowEvent(Stub_Playable_Portrait_Activity.this));
                }

                // Completion is reported once, after the show event, so the listener always
                // receives onAdShow first from this path.
                if (playableListener != null && !finishReported) {
                    finishReported = true;
                    playableListener.onVideoComplete();
                }

                // Here a null exposureTrackerObject falls back to the monitor URLs.
                TapADTrackerObject trackerObject = adInfo.tapADTrackerObject;
                if (firstShow) {
                    if (trackerObject == null || trackerObject.exposureTrackerObject == null
                            || !trackerObject.exposureTrackerObject.enabled) {
                        MonitorReporter.trackEventsWithFilter(adInfo.viewMonitorUrls,
                                null, adInfo.getViewMonitorHeaderListWrapper());
                    } else {
                        trackerObject.exposureTrackerObject.reportExposure();
                    }
                }

                if (viewabilityTracker != null) {
                    viewabilityTracker.start();
                }

                // The loading view is released and removed here even if handlePageReady already
                // dismissed it. Removing a view that is no longer a child of rootLayout has no
                // effect.
                loadingView.release();
                rootLayout.removeView(loadingView);
                if (rewardController != null) {
                    // The timer is resumed unless the APK open dialog is showing, since that
                    // dialog's dismiss listener resumes it. State 1 is then moved to 2 before
                    // finish(), so a game that ends early is finished from the same state a skip
                    // would use.
                    if (!ApkOpenDialogManager.Holder.instance.isDialogShowing(
                            Stub_Playable_Portrait_Activity.this)) {
                        rewardController.handleEvent(new AdTimerController.ResumeEvent());
                    }
                    if (rewardController.state == 1) {
                        rewardController.state = 2;
                    }
                    rewardController.finish();
                }
            }


            // Runs when the page reports it is ready. It sends the same one-time exposure as
            // handlePlayEnd, then reveals the drawer and compliance bar and hands mute control to
            // the page.
            private void handlePageReady(PlayableLoadingPageView loadingView) {
                boolean firstShow = !exposureReported;
                if (playableListener != null && !exposureReported) {
                    exposureReported = true;
                    playableListener.onAdShow(buildShowEvent(Stub_Playable_Portrait_Activity.this));
                }
                TapADTrackerObject trackerObject = adInfo.tapADTrackerObject;
                if (firstShow) {
                    // The test is the inverse of the one in handlePlayEnd, with the same result:
                    // an enabled exposure tracker reports, and anything else falls back to
                    // viewMonitorUrls.
                    if (trackerObject != null && trackerObject.exposureTrackerObject != null && trackerObject.exposureTrackerObject.enabled) {
                        trackerObject.exposureTrackerObject.reportExposure();
                    } else {
                        MonitorReporter.trackEventsWithFilter(adInfo.viewMonitorUrls,
                                null, adInfo.getViewMonitorHeaderListWrapper());
                    }
                }
                if (viewabilityTracker != null) {
                    viewabilityTracker.start();
                }
                // gameReady is set before the check. dismiss runs now only if the
                // progress animation already completed and the view was not released; otherwise
                // the loading view is expected to pick up gameReady itself.
                loadingView.gameReady = true;
                if (!loadingView.released) {
                    if (loadingView.progressFinished) {
                        loadingView.dismiss();
                    }
                }
                // initViews hides the drawer, so the install and download area appears only once
                // the page is ready. Binding passes the shared download presenter and clickAction.
                drawerView.setVisibility(View.VISIBLE);
                drawerView.bindAdInfo(adInfo,
                        Stub_Playable_Portrait_Activity.this,
                        downloadPresenter, clickAction);
                complianceView.bind(Stub_Playable_Portrait_Activity.this, adInfo);
                if (rewardController != null) {
                    // As in handlePlayEnd, the resume is skipped while the APK open dialog is up,
                    // and its onDismiss resumes the timer instead.
                    if (!ApkOpenDialogManager.Holder.instance.isDialogShowing(
                            Stub_Playable_Portrait_Activity.this)) {
                        rewardController.handleEvent(new AdTimerController.ResumeEvent());
                    }
                }
                // From here on, the page's own mute changes are mirrored into soundOn and the
                // icon.
                webView.setMuteListener(result ->
                        applyMuteState(result));
            }

            private void applyMuteState(boolean muted) {
                // For example, muted true sets soundOn to 0, sends forceMuted(true) back to the
                // page and shows tapad_ic_sound_off.
                Stub_Playable_Portrait_Activity.this.soundOn = muted ? 0 : 1;
                if (Stub_Playable_Portrait_Activity.this.soundOn == 1) {
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.forceMuted(false);", null);
                    }
                } else {
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.forceMuted(true);", null);
                    }
                }
                int imageResource = Stub_Playable_Portrait_Activity.this.soundOn == 1 ? R.drawable.tapad_ic_sound_on
                        : R.drawable.tapad_ic_sound_off;
                volumeImage.setImageResource(imageResource);
            }

            @Override
            public void onRenderFail() {
                // A failed render still shows the skip or close control, so the user has a way out
                // of the ad.
                runOnUiThread(this::showSkipButton);
            }

            @Override
            public void onInstall() {
                // activity is the initViews argument, which onCreate passes as this activity.
                runOnUiThread(() -> triggerDrawerClick(activity));
            }

            @Override
            public void onGameEnd() {
                runOnUiThread(() -> handlePlayEnd(loadingView));
            }

            @Override
            public void onGameReady() {
                runOnUiThread(() -> handlePageReady(loadingView));
            }
        });

        // The presenter is built with AdType.RewardedAd, matching buildShowEvent. It is told the
        // ad is ready only when adInfo is non-null.
        downloadPresenter = new DownloadPresenter(this,
                new PlayablePortraitProgressListener(Stub_Playable_Portrait_Activity.this, adInfo),
                null,
                AdType.RewardedAd);
        if (adInfo != null) {
            downloadPresenter.notifyAdReady(adInfo);
        }

        // incentiveTime is in seconds; for example, 30 becomes 30000 ms for the timer controller.
        int durationMillis = adInfo.incentiveTime * 1000;
        rewardController = new AdTimerController(Stub_Playable_Portrait_Activity.this,
                new PlayablePortraitTimerListener(Stub_Playable_Portrait_Activity.this, this.adRequest, adInfo),
                durationMillis,
                this.adRequest,
                adInfo,
                TapAdManager.get().tapAdConfig);

        drawerView = findViewById(R.id.playableDrawerInteractionView);
        drawerView.setVisibility(View.GONE);

        countDownText = findViewById(R.id.rewardCountDownTimeTextView);
        countDownLayout = findViewById(R.id.rewardCountDownTimeFrameLayout);
        // The label embeds incentiveTime, giving the number of seconds of play needed for the
        // reward.
        String countDownLabel = "试玩 " + adInfo.incentiveTime + " 秒后可获得奖励";
        countDownText.setText(countDownLabel);

        skipDivider = findViewById(R.id.skipDividerView);
        skipPlaceHolder = findViewById(R.id.skipPlaceHolderView);
        volumePlaceHolder = findViewById(R.id.volumePlaceHolderView);
        skipText = findViewById(R.id.skipTextView);

        complianceView = findViewById(R.id.bottomComplianceView);

        // With style 0, the skip text and divider start hidden and the volume placeholder holds
        // their space until showSkipButton reverses this. A null renderStyles leaves the layout's
        // own visibility.
        if (adInfo.renderStyles != null && adInfo.renderStyles.style == 0) {
            skipText.setVisibility(View.GONE);
            skipDivider.setVisibility(View.GONE);
            volumePlaceHolder.setVisibility(View.VISIBLE);
        }

        skipText.setOnClickListener(v ->
                onSkipClick(v));

        completeView = findViewById(R.id.playableCompleteView);

        volumeImage = findViewById(R.id.newVolumeImageView);
        // The icon follows soundOn as it stands now, which the loading view's toggle may already
        // have changed.
        int imageResource = soundOn == 1 ? R.drawable.tapad_ic_sound_on
                : R.drawable.tapad_ic_sound_off;
        volumeImage.setImageResource(imageResource);
        volumeImage.setOnClickListener(v ->
                onVolumeClick(v));

        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Visibility is reported both by the ExposureMonitor and by the tracker object's
            // callback. visibilityReported in reportVisibility keeps it to a single report.
            viewabilityTracker = new ExposureMonitor(contentView, this::reportVisibility);
            // The monitor is linked to the exposure tracker object, and the tracker object's
            // visibility callback is pointed at the same method.
            viewabilityTracker.setTracker(adInfo.tapADTrackerObject.exposureTrackerObject);
            adInfo.tapADTrackerObject.visibilityCallback = this::reportVisibility;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before the extras are checked, so an activity that finishes early is
        // still registered.
        ActivityTracker.INSTANCE.register(this);
        setContentView(R.layout.tapad_activity_playable_portrait);
        final Activity activity = this;

        // Each missing extra finishes the activity before initViews, leaving the views, timer and
        // presenter null. The null checks in onDestroy, onPause and onResume rely on this.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            TapADLogger.e("Stub_Playable_Portrait_Activity 未传入额外信息");
            finish();
            return;
        }
        adInfo = extras.getParcelable("data");
        if (adInfo == null) {
            TapADLogger.e("Stub_Playable_Portrait_Activity 未传入广告结果信息");
            finish();
            return;
        }

        adRequest = extras.getParcelable("request");
        if (adRequest == null) {
            TapADLogger.e("Stub_Playable_Portrait_Activity 未传入广告请求信息");
            finish();
            return;
        }
        // c_id has no usable value without the extra, since the default is the same
        // Integer.MIN_VALUE sentinel. Like a missing listener, it finishes without logging.
        eventId = extras.getInt("c_id", Integer.MIN_VALUE);
        if (eventId == Integer.MIN_VALUE) {
            finish();
            return;
        }
        playableListener = AdEventHub.listeners.get(eventId);
        if (playableListener == null) {
            finish();
            return;
        }
        initViews(activity);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A null FeedbackConfig reaches the listener only if exposure happened and no skip or
        // abort close was reported earlier.
        dispatchCloseEvent(null);
        if (eventId != Integer.MIN_VALUE) {
            // The hub entry for this id is removed and the id reset, so a second onDestroy pass
            // does not remove it again.
            AdEventHub.listeners.remove(eventId);
            eventId = Integer.MIN_VALUE;
        }
        if (webView != null) {
            // Loading stops before release and destroy, and the field is cleared so later
            // callbacks see a null web view.
            webView.stopLoading();
            webView.release();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        if (rewardController != null) {
            // The completion banner exists only in timer state 3, so it is released only then.
            if (rewardController.state == 3
                    && completeView != null && completeView.bannerView != null) {
                completeView.bannerView.release();
            }
        }
        if (downloadPresenter != null) {
            // The download presenter and the timer each receive their own DestroyEvent, so both
            // can stop their work.
            downloadPresenter.dispatchEvent(new DestroyEvent());
        }
        if (rewardController != null) {
            rewardController.handleEvent(new DestroyEvent());
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键
        switch (keyCode) {
            // Back is consumed, so the ad can only be left through the skip or close control or
            // the abort dialog. Any other key returns false without calling super.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return false;
        }
    }

    /**
     * The skip path and the abort dialog pass a FeedbackConfig with labels, while onDestroy passes
     * null.
     */
    public final void dispatchCloseEvent(FeedbackConfig event) {
        //避免重复上报
        if (closeReported) {
            return;
        }
        // onAdClose is only delivered after the show event went out. A close before exposure is
        // dropped and leaves closeReported false, so a later call can still report.
        if (exposureReported && playableListener != null) {
            closeReported = true;
            playableListener.onAdClose(event);
        }
    }

    public final void dispatchActivationEvent(ActivationEvent event) {
        if (playableListener == null) {
            return;
        }
        // The switch has only a default, so every clickSource, including the activation dialog's,
        // is reported as onAdClick.
        switch (event.clickSource) {
            default:
                playableListener.onAdClick(event);
                break;
        }
    }

    public final void reportVisibility() {
        // This runs once per activity. The fixed 100 percent and 1000 ms values are sent with every
        // report.
        if (playableListener == null || visibilityReported) {
            return;
        }
        visibilityReported = true;
        // The values are fixed, not measured. ExposureMonitor and the tracker object's
        // visibilityCallback both lead here.
        VisibilityEvent.Builder builder = new VisibilityEvent.Builder();
        builder.visiblePercent = 100;
        builder.durationMillis = 1000L;
        VisibilityEvent.Builder extraBuilder = builder
                .extra(0, "visibility_pixels")
                .extra("portrait", "orientation")
                .extra("playable_portrait", "render_type")
                .extra("webview", "material_type");
        VisibilityEvent event = new VisibilityEvent(extraBuilder);
        playableListener.onVisibilityEvent(event);
    }

    /**
     * 试玩过程中 退出弹窗.
     */
    public final void showAbortDialog() {
        // Pauses the timer and shows a dialog whose close reports an abort and finishes, and whose
        // continue button resumes play.
        if (dialogShowing || permissionDialog != null) {
            return;
        }
        dialogShowing = true;
        if (rewardController != null) {
            rewardController.handleEvent(new AdTimerController.PauseEvent());
        }
        permissionDialog = AdPermissionDialog.newInstance(new AdPermissionDialog.Callback() {
            @Override
            public void onClose() {
                // portrait / playable_type / reward_state / abort / abort_dialog / close_entry
                FeedbackConfig.Builder builder = new FeedbackConfig.Builder()
                        .putExtra("portrait", "playable_type");
                if (rewardController != null) {
                    if (rewardController.state != 0) {
                        builder.putExtra(RewardStates.typeName(rewardController.state), "reward_state");
                    }
                }
                // The labels abort and abort_dialog, plus close_entry, tell this close apart from
                // the skip path's skip and user_initiated.
                builder.primaryLabel = "abort";
                builder.closeLabel = "abort_dialog";
                FeedbackConfig event = new FeedbackConfig(builder
                        .putExtra("abort_dialog", "close_entry"));

                dispatchCloseEvent(event);

                // finish() runs whether or not the close was delivered.
                Stub_Playable_Portrait_Activity.this.finish();
            }

            @Override
            public void onContinue() {
                // Resumes the timer that showAbortDialog paused. The dismiss action resumes it as
                // well.
                if (rewardController != null) {
                    rewardController.handleEvent(new AdTimerController.ResumeEvent());
                }
            }

            @Override
            public void onLoadMore() {

            }
        }, adInfo, true, getString(R.string.tapad_btn_resume_play_game));
        try {
            // The dismiss action is attached before show, so dismissal clears dialogShowing and
            // permissionDialog. Any exception from show is caught and ignored.
            permissionDialog.onDismissAction = this::onPermissionDialogDismiss;
            permissionDialog.show(this.getFragmentManager(),
                    "AdPermissions");
        } catch (Exception ignore) {
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // This only acts in timer state 3 with a completion banner present; the earlier stages
        // leave the banner alone.
        if (rewardController == null || rewardController.state != 3
                || completeView == null || completeView.bannerView == null) {
            return;
        }
        NewRewardCompleteBannerView completeView = this.completeView.bannerView;
        // The banner's adTimer is stopped and released, and its avatar surface is paused.
        ShakeSensorRegistry adTimer = completeView.adTimer;
        if (adTimer != null) {
            adTimer.stop();
            adTimer.release();
        }
        AvatarSurfaceView surfaceView = completeView.avatarSurfaceView;
        if (surfaceView != null) {
            surfaceView.pause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Under the same state 3 condition, the avatar surface resumes. A banner flagged
        // pendingRebind is rebound with the activity, ad info and presenter it stored.
        if (rewardController != null
                && rewardController.state == 3
                && completeView != null && completeView.bannerView != null) {
            NewRewardCompleteBannerView completeView = this.completeView.bannerView;
            AvatarSurfaceView surfaceView = completeView.avatarSurfaceView;
            if (surfaceView != null) {
                surfaceView.resume();
            }
            if (completeView.pendingRebind) {
                completeView.rebind(completeView.boundActivity,
                        completeView.boundAdInfo,
                        completeView.boundPresenter);
            }
        }
        // Runs on every resume, including the first, after the banner work. showApkOpenDialog
        // returns early on its own conditions.
        showApkOpenDialog();
    }
}
