/*
 * Holds one feed ad's data and wires it to the host app's views. Registration binds click handlers
 * to caller-supplied views, adds a per-container task to a visibility checker that other ads can
 * also hold tasks in, builds an exposure monitor, and can place an overlay over the first
 * clickable view. Clicks from those views, the overlay or the passive listener report tracking
 * first. They then either launch the ad action or, for button interaction type 1, turn the
 * presenter's current download state into a start, pause, resume, install or restart event. The
 * video view for a container lives in the supplied container-to-view map, and the overlay's shown
 * flag lives on the AdInfo. releaseContainer tears down one container's resources and dispose
 * tears down everything, clearing listeners and the context.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.LogoInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 信息流广告实现类
 */
public final class FeedAd implements TapFeedAd {

    /**
     * Tag key that wrapForOverlay sets on the FrameLayouts it creates. A later call for the same
     * view then finds its parent already tagged and reuses that wrapper instead of nesting a
     * second one.
     */
    public static final int OVERLAY_WRAPPER_TAG_ID = R.id.tapad_overlay_wrapper_tag;
    /**
     * 广告数据
     */
    public final AdInfo adInfo;
    /**
     * Activity上下文
     */
    public WeakReference<Context> contextRef;
    /**
     * 广告容器
     */
    public ViewGroup adContainer;

    /**
     * 下载相关监听
     */
    public TapAppDownloadListener downloadListener;
    /**
     * Download listener that was last sent onInstalled. Every path that sends onInstalled first
     * compares the current listener to this one by identity, so each listener instance is told at
     * most once until a different listener is set.
     */
    public TapAppDownloadListener installedListener;
    /**
     * Kept only when registration receives a non-null listener; onOverlayClick passes it to
     * handleAdClick.
     */
    public TapFeedAd.AdInteractionListener interactionListener;
    /**
     * Must be set before render; without it render logs and returns without any callback.
     */
    public TapFeedAd.ExpressRenderListener expressRenderListener;
    /**
     * Handed to a video view created in getAdView and to every templated view built in render.
     */
    public TapFeedAd.VideoAdListener videoAdListener;

    /**
     * Built per container in registration and stopped and nulled by releaseContainer and dispose;
     * getAdView hands it to a new video view, so it is null there if registration has not run yet.
     */
    public ExposureMonitor exposureMonitor;
    /**
     * Map from a registered container to its video view, supplied by the constructor's caller. The
     * video control methods below look up the entry for adContainer and do nothing when none
     * exists, including after the container has been released.
     */
    public final Map<ViewGroup, FeedAdVideoView> videoRenderViews;
    /**
     * Created in the constructor and replaced once in the activity overload of
     * registerViewForInteraction when the preload switch is on; dispose sends it a DestroyEvent.
     */
    public DownloadPresenter downloadPresenter;
    /**
     * Holds one check task per container; dispose stops it only once no task is left in it.
     */
    public VisibilityChecker<TapFeedAd> visibilityChecker;

    /**
     * Set the first time onAdValidView is delivered, by either reportValidExposure or
     * notifyValidView, so the listener hears it once per ad.
     */
    public boolean validViewReported;
    /**
     * compareAndSet on this guards the presenter and checker replacement so it happens on the
     * first activity registration only.
     */
    public final AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Gates overlay clicks in onOverlayClick; releaseContainer and dispose set its lastClickTime
     * back to 0.
     */
    public final ClickLimiter throttleTimer = new ClickLimiter();
    /**
     * Returned by getImageInfoList when the ad has no material info; every such call hands back
     * this same list instance.
     */
    public final ArrayList emptyImageInfoList = new ArrayList<>();
    /**
     * Assigned to each video view that getAdView creates.
     */
    public final VideoVolumeState videoVolumeState;
    /**
     * Starts as a default-built option and is replaced only when setVideoOption receives a
     * non-null value.
     */
    public VideoOption videoOption;

    /**
     * 悬浮窗相关
     */
    public OverlayController overlayController;

    public List<View> clickableViews;

    /**
     * Holds the FeedAdManager.DownloadWindowHost from the constructor; it is cast back to that
     * type wherever a download window is shown or closed.
     */
    public final DownloadWindowListener downloadWindowListener;
    /**
     * Holds the FeedAdManager.AdRegistry from the constructor; it is cast back for remove and
     * getVisibilityChecker.
     */
    public final OverlayHostCallback overlayHost;
    /**
     * May be null, in which case win and loss notifications are skipped.
     */
    public final WinLossNotifier winLossNotifier;

    /**
     * Kept so releaseContainer can detach exactly the listener that registration attached to the
     * container.
     */
    public View.OnAttachStateChangeListener attachStateListener;

    /**
     * Becomes true only when setVideoOption receives a non-null option.
     */
    public boolean videoOptionSet = false;

    /**
     * When true and the button interaction type is 1, clicks call the listener's
     * onDownloadWindowConfirm instead of acting on the download themselves.
     */
    public boolean selfDoubleWindow;

    /**
     * Read once at construction from remote config with default 0; true only when the configured
     * value is exactly 1.
     */
    public final boolean preloadSupportSwitch = ((Integer) RemoteConfig
            .get("tapfeedad_preload_support_switch", Integer.class, 0)) == 1;

    /**
     * Lets the host report a show or a click it handled itself. Both callbacks do nothing unless
     * the passive remote switch is nonzero.
     */
    public final AdClickPassiveListener passiveClickListener = new AdClickPassiveListener() {
        @Override
        public void adPassiveShow() {

            // The passive switch defaults to 0, so without remote config this callback is a no-op.
            if (((Integer) RemoteConfig.get("tapfeedad_passive_native_support_switch", Integer.class, 0)) == 0) {
                return;
            }

            // An enabled exposure tracker object reports the exposure and ends the call; only when
            // it is missing or disabled are the view monitor URLs hit directly.
            TapADTrackerObject trackerObject = adInfo.tapADTrackerObject;
            if (trackerObject != null) {
                ExposureTrackerObject exposureTracker = trackerObject.exposureTrackerObject;
                if (exposureTracker != null && exposureTracker.enabled) {
                    exposureTracker.reportExposure();
                    return;
                }
            }
            // 兜底上报
            MonitorReporter.trackEventsWithFilter(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
        }

        @Override
        public void adCreativePassiveClick() {

            // Same remote gate as adPassiveShow: with the default value 0, passive clicks are
            // ignored.
            if (((Integer) RemoteConfig.get("tapfeedad_passive_native_support_switch", Integer.class, 0)) == 0) {
                return;
            }

            // Without a resolvable activity nothing is reported and no action runs.
            Activity activity = ActivityExclusions.getActivity(contextRef.get());
            if (activity == null) {
                return;
            }

            // Clicks are acted on only when button interaction info exists; otherwise nothing is
            // reported.
            if (adInfo != null && adInfo.btnInteractionInfo != null) {
                if (adInfo.tapADTrackerObject != null) {
                    // Click reporting goes through the tracker object when there is one, and
                    // otherwise through filtered click monitor URLs, as in handleAdClick.
                    adInfo.tapADTrackerObject.report(0);
                } else {
                    List<String> clickMonitorUrls = MonitorUrlFilter.filter(0, adInfo.clickMonitorUrls);
                    MonitorReporter.trackEventsWithFilter(clickMonitorUrls, null, adInfo.getClickMonitorHeaderListWrapper());
                }

                // Finds this ad's state registry by identity among weakly held keys; entries whose
                // referents were collected simply do not match, leaving registry null.
                AdStateRegistry registry = null;
                for (Map.Entry<WeakReference<TapFeedAd>, WeakReference<AdStateRegistry>> entry : AdStateRegistry.feedAdStates.entrySet()) {
                    if (entry.getKey().get() == FeedAd.this) {
                        registry = entry.getValue().get();
                        break;
                    }
                }

                // Finds the raw response object paired with this AdInfo, again by identity, so the
                // ad can be rebuilt from it below.
                AdInfo tempModel = adInfo;
                TapAdResp.AdObject adObject = null;
                for (Map.Entry<WeakReference<AdInfo>, WeakReference<TapAdResp.AdObject>> entry : AdStateRegistry.adObjects.entrySet()) {
                    if (entry.getKey().get() == tempModel) {
                        adObject = entry.getValue().get();
                        break;
                    }
                }

                // When the registry and the response object are both found and the button type is
                // nonzero, a copy of the ad is built whose button interaction type is
                // InteractionType_unknown's number. Only the copy is used below; adInfo itself is
                // unchanged. If either lookup fails, tempModel stays adInfo.
                if (tempModel != null && adObject != null && registry != null && tempModel.btnInteractionInfo.interactionType != 0) {
                    TapAdResp.InteractionInfo specialInfo = TapAdResp.InteractionInfo.newBuilder()
                            .setInteractionType(InteractionType.InteractionType_unknown.getNumber()).build();
                    TapAdResp.AdObject specialModel = adObject.toBuilder().setBtnInteractionInfo(specialInfo).build();
                    tempModel = new AdInfo(specialModel, adInfo.trackBackData);
                }

                // Branches on tempModel, so the rebuilt copy, not adInfo, decides between the
                // download path and the launch path.
                if (tempModel.btnInteractionInfo.interactionType == 1) {
                    // The state is read before tryLaunchInstalledApp, so the switch below acts on
                    // the state as it was before any launch attempt.
                    int downloadState = downloadPresenter.getDownloadStatus();

                    // A successful launch of the installed app ends the click; the download events
                    // run only when nothing was launched.
                    if (!tryLaunchInstalledApp(activity)) {

                        // Download window type 1 shows the host's download window and skips the
                        // state switch entirely.
                        if (tempModel.btnInteractionInfo.downloadWindowType == 1
                        ) {
                            if (downloadWindowListener != null) {
                                ((FeedAdManager.DownloadWindowHost) downloadWindowListener).showDownloadWindow(FeedAd.this, false);
                            }
                            return;
                        }

                        // Download states: 1 or 5 start a download, 2 pauses it, 3 resumes it, and
                        // anything else installs the apk if the file exists or restarts the
                        // download if it does not. Case 1/5 returns early when there is no
                        // material info.
                        switch (downloadState) {
                            case 1:
                            case 5:
                                if (tempModel.materialInfo == null) {
                                    return;
                                }
                                downloadPresenter.dispatchEvent(new DownloadPresenter.StartDownloadEvent(tempModel));
                                break;

                            case 2:
                                downloadPresenter.dispatchEvent(new DownloadPresenter.PauseEvent());
                                break;

                            case 3:
                                downloadPresenter.dispatchEvent(new DownloadPresenter.ResumeEvent());
                                break;

                            default:
                                // The apk location is resolved from the activity and the rebuilt
                                // model; an existing file first fires onDownloadComplete and then
                                // installs.
                                if (ApkFileLocator.locate(activity, tempModel).exists()) {
                                    if (downloadListener != null) {
                                        downloadListener.onDownloadComplete();
                                    }
                                    downloadPresenter.dispatchEvent(new DownloadPresenter.InstallEvent(tempModel));
                                } else {
                                    downloadPresenter.dispatchEvent(new DownloadPresenter.RestartEvent(tempModel));
                                }
                                break;
                        }
                    }
                } else {
                    // Any other interaction type goes to AdActionLauncher with false as its second
                    // argument, as handleAdClick does; onClickableViewClick passes true.
                    AdActionLauncher.launch(activity, false, tempModel, downloadPresenter);
                }

            }
        }
    };

    /**
     * Only fills fields; no view or tracking work happens until registration or render. The
     * presenter is built last, after adInfo is assigned, because it receives this.adInfo and a
     * callback bound to this instance. contextRef.get() may already be null here; the activity
     * overload of registration later hands the presenter a fresh context.
     */
    public FeedAd(AdInfo adInfo,
                  WeakReference<Context> contextRef,
                  VisibilityChecker<TapFeedAd> visibilityChecker,
                  WeakHashMap<ViewGroup, FeedAdVideoView> videoRenderViews,
                  VideoVolumeState videoVolumeState,
                  FeedAdManager.DownloadWindowHost downloadWindowHost,
                  WinLossNotifier winLossNotifier,
                  FeedAdManager.AdRegistry adRegistry) {

        exposureMonitor = null;
        validViewReported = false;
        overlayController = null;
        videoAdListener = null;
        videoOption = new VideoOption.Builder().build();
        this.adInfo = adInfo;
        this.contextRef = contextRef;
        this.videoVolumeState = videoVolumeState;
        this.visibilityChecker = visibilityChecker;
        this.videoRenderViews = videoRenderViews;
        this.downloadWindowListener = downloadWindowHost;
        this.winLossNotifier = winLossNotifier;
        this.overlayHost = adRegistry;
        this.downloadPresenter = new DownloadPresenter(
                contextRef.get(),
                createDownloadCallback(),
                this.adInfo,
                AdType.NativeFeedAd
        );
    }

    /**
     * @return null if cannot wrap
     */
    public static ViewGroup wrapForOverlay(Activity activity, View view) {

        // A ViewGroup is returned as is and never wrapped, so the overlay is placed inside it
        // directly.
        if (view instanceof ViewGroup) {
            return (ViewGroup) view;
        }

        // Only a plain view that has a ViewGroup parent can be wrapped; a detached view gives
        // null.
        ViewParent parentViewObj = view.getParent();
        if (parentViewObj instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) parentViewObj;

            Object parentTag = parent.getTag(OVERLAY_WRAPPER_TAG_ID);
            if ("tapad_overlay_wrapper".equals(parentTag)) {
                return parent;
            }

            // Worked example: a button at index 2 of a LinearLayout with params of wrap width and
            // 48 height. The new FrameLayout takes those same params and index 2, and the button
            // fills it with MATCH_PARENT, so siblings keep their order and the row keeps its size.
            int index = parent.indexOfChild(view);
            // The layout params are read before removeView so they can move to the wrapper.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            FrameLayout overlayFrame = new FrameLayout(activity);
            overlayFrame.setTag(OVERLAY_WRAPPER_TAG_ID, "tapad_overlay_wrapper");
            overlayFrame.setLayoutParams(lp);
            parent.removeView(view);
            FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            overlayFrame.addView(view, contentLp);
            parent.addView(overlayFrame, index);
            return overlayFrame;
        }

        // With null, setupOverlayIfNeeded shows no overlay.
        return null;
    }

    /**
     * Resolves the activity from the clicked view first and falls back to contextRef. It returns
     * silently when there is no activity, ad or app info; otherwise it opens the function
     * description URL.
     */
    private void openFunctionDescPage(View v) {
        Activity activity = ActivityExclusions.getActivity(v.getContext());
        if (activity == null) {
            activity = ActivityExclusions.getActivity(contextRef.get());
        }
        if (activity == null) {
            return;
        }

        if (adInfo == null) {
            return;
        }

        AppInfo appInfo = adInfo.appInfo;
        if (appInfo == null) {
            return;
        }

        AdActionLauncher.openUrl(activity, appInfo.functionDescUrl, adInfo);
    }

    /**
     * Run by the ExposureMonitor callback created in registration. The standard exposure_valid
     * event is sent with the fixed arguments 100 and 1000L and visibility_pixels 0. Its errors are
     * logged and swallowed, so the listener notification below still happens.
     */
    private void reportValidExposure(TapFeedAd.AdInteractionListener listener) {

        // 标准事件：exposure_valid
        if (adInfo.trackBackData != null) {
            try {
                java.util.Map<String, Object> validExtras = new java.util.HashMap<>();
                validExtras.put("visibility_pixels", 0);
                EventTracker.getInstance().trackExposure(adInfo.trackBackData.requestId,
                        adInfo.trackId, 100, 1000L, validExtras);
            } catch (Exception trackingError) {
                TapADLogger.e("TapFeedAdImpl: Error tracking standard exposure_valid", trackingError);
            }
        }

        // The flag is set only when a listener exists, so a call with a null listener leaves a
        // later notification possible.
        if (listener != null && !validViewReported) {
            validViewReported = true;
            listener.onAdValidView(FeedAd.this);
        }
    }

    /**
     * v is the registered view captured by the lambda and originalView the one that received the
     * click. The activity comes from originalView and falls back to contextRef. handleAdClick
     * ignores the click when neither yields an activity.
     */
    private void onCreativeViewClick(TapFeedAd.AdInteractionListener listener, View v, View originalView) {

        Activity activity = ActivityExclusions.getActivity(originalView.getContext());
        if (activity == null) {
            activity = ActivityExclusions.getActivity(contextRef.get());
        }
        handleAdClick(activity, "creative_view", listener, v);
    }

    /**
     * Unlike handleAdClick, this path is driven by viewInteractionInfo, not btnInteractionInfo,
     * and returns without reporting when that info is missing. isInteractionTypeDownload is the
     * selfDoubleWindow result computed at registration, not at click time.
     */
    private void onClickableViewClick(final TapFeedAd.AdInteractionListener listener, final boolean isInteractionTypeDownload, View v, View originalView) {
        if (adInfo == null || adInfo.viewInteractionInfo == null) return;

        Activity activity = ActivityExclusions.getActivity(originalView.getContext());
        if (activity == null) {
            activity = ActivityExclusions.getActivity(contextRef.get());
        }

        if (activity == null) {
            return;
        }

        // The interaction is reported through the tracker object with report(3) when one exists,
        // otherwise through trackInteraction on the click monitor URLs.
        if (adInfo.tapADTrackerObject != null) {
            adInfo.tapADTrackerObject.report(3);
        } else {
            MonitorReporter.trackInteraction(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo.getClickMonitorHeaderListWrapper());
        }

        // 标准事件：user_click（自定义视图点击/互动）
        if (adInfo.trackBackData != null) {
            try {
                java.util.Map<String, Object> customClickExtras = new java.util.HashMap<>();
                customClickExtras.put("click_area", "custom_view");
                customClickExtras.put("click_type", "interaction");
                customClickExtras.put("feed_type", "native");
                customClickExtras.putAll(TrackingParamsBuilder.buildParams(adInfo));

                EventTracker.getInstance().trackUserClick(adInfo.trackBackData.requestId,
                        adInfo.trackId, AdType.NativeFeedAd, customClickExtras);
            } catch (Exception trackingError) {
                TapADLogger.e("TapFeedAdImpl: Error tracking standard user_click", trackingError);
            }
        }


        // 如果是悬浮窗广告，直接显示悬浮窗
        if (listener != null && isInteractionTypeDownload) {
            // In this hand-off both callbacks fire and no launch or download window follows.
            listener.onDownloadWindowConfirm(FeedAd.this);
            listener.onAdClicked(v, FeedAd.this); // 互动元素点击也要触发广告点击回调
            return;
        }


        // Worked example: selfDoubleWindow true, button type 1 and a null listener give
        // isInteractionTypeDownload true without the early return. This test is then false, so the
        // click goes to AdActionLauncher. onAdClicked is sent only on the launch branch, not when
        // the download window is shown.
        if (1 == adInfo.viewInteractionInfo.interactionType &&
                1 == adInfo.viewInteractionInfo.downloadWindowType && !isInteractionTypeDownload) {
            ((FeedAdManager.DownloadWindowHost) downloadWindowListener).showDownloadWindow(this, true);
        } else {
            // Passes true as the second argument, where the button click paths pass false.
            AdActionLauncher.launch(activity, true, adInfo, downloadPresenter);
            // 互动元素点击也要上报广告点击事件
            if (listener != null) {
                listener.onAdClicked(v, FeedAd.this);
            }
        }
    }

    /**
     * Same activity fallback and silent returns as openFunctionDescPage, but opens the app's
     * permission URL.
     */
    private void openPermissionPage(View v) {
        Activity activity = ActivityExclusions.getActivity(v.getContext());
        if (activity == null) {
            activity = ActivityExclusions.getActivity(contextRef.get());
        }
        if (activity == null) {
            return;
        }

        if (adInfo == null) {
            return;
        }

        AppInfo appInfo = adInfo.appInfo;
        if (appInfo == null) {
            return;
        }

        AdActionLauncher.openUrl(activity, appInfo.permissionUrl, adInfo);
    }

    /**
     * Bound to the source views; opens the app's privacy URL with the same fallbacks and silent
     * returns.
     */
    private void openPrivacyPage(View v) {
        Activity activity = ActivityExclusions.getActivity(v.getContext());
        if (activity == null) {
            activity = ActivityExclusions.getActivity(contextRef.get());
        }
        if (activity == null) {
            return;
        }

        if (adInfo == null) {
            return;
        }

        AppInfo appInfo = adInfo.appInfo;
        if (appInfo == null) {
            return;
        }

        AdActionLauncher.openUrl(activity, appInfo.privacyUrl, adInfo);
    }

    /**
     * Same fallbacks as the other page openers; opens the permission URL.
     */
    private void openPermissionDetail(View v) {
        Activity activity = ActivityExclusions.getActivity(v.getContext());
        if (activity == null) {
            activity = ActivityExclusions.getActivity(contextRef.get());
        }
        if (activity == null) {
            return;
        }

        if (adInfo == null) {
            return;
        }

        AppInfo appInfo = adInfo.appInfo;
        if (appInfo == null) {
            return;
        }

        AdActionLauncher.openUrl(activity, appInfo.permissionUrl, adInfo);
    }

    /**
     * Returns true only after actually launching the installed app. It returns false while the
     * presenter reports state 2, when the app is not installed, when the package name is null or
     * empty, or when launching fails. Both click paths and confirmDownload call it before
     * dispatching any download event.
     */
    public boolean tryLaunchInstalledApp(Context context) {

        int currentState = downloadPresenter.getDownloadStatus();
        if (currentState == 2) {
            return false;
        }

        if (!downloadPresenter.isInstalled()) {
            return false;
        }

        // A null and an empty package name are treated alike: both stop the launch.
        final String pkgName = adInfo != null && adInfo.appInfo != null && adInfo.appInfo.packageName != null && adInfo.appInfo.packageName.length() != 0 ? adInfo.appInfo.packageName : null;
        if (pkgName == null) {
            return false;
        }

        // 尝试打开应用
        if (!AppInstallUtils.launchApp(context, pkgName)) {
            return false;
        }


        // Worked example: listener A launches twice; A gets onInstalled once, because
        // installedListener becomes A. After setDownloadListener(B), the next launch tells B.
        if (downloadListener != null && downloadListener != installedListener) {
            installedListener = downloadListener;
            downloadListener.onInstalled();
        }

        return true;
    }

    /**
     * @return true if continue handle the event
     */
    public boolean onOverlayClick() {

        // A throttled click returns false, so the overlay is told not to continue. Otherwise the
        // click is handled with area "overlay" and a null originalView, so onAdCreativeClick is
        // not fired. The return value comes from shouldOpenLandingPage.
        if (!throttleTimer.allow()) {
            return false;
        } else {
            Context ctx = null;
            Activity act = null;
            // After dispose contextRef holds nothing, so ctx and act stay null; handleAdClick then
            // returns at once, while shouldOpenLandingPage still receives the null context.
            if (contextRef != null && contextRef.get() != null) {
                ctx = contextRef.get();
                act = ActivityExclusions.getActivity(ctx);
            }
            handleAdClick(act, "overlay", interactionListener, null);
            return AdInteractionUtils.shouldOpenLandingPage(ctx, downloadPresenter, adInfo);
        }
    }

    @Override
    public void cancelDownload() {

        // Sends a PauseEvent whatever the current download state is.
        downloadPresenter.dispatchEvent(new DownloadPresenter.PauseEvent());
    }

    @Override
    public void closeDownloadFloatingDialog() {

        ((FeedAdManager.DownloadWindowHost) downloadWindowListener).owner.closeDownloadWindow();
    }

    /**
     * Acts only on the video view mapped to the current container, and only when that view is in
     * user-controller mode. Worked example: with volume 1 the state becomes 0, the string "0" is
     * stored under settings_volume_state, and the listener hears onVideoVolumeClose. A volume that
     * is already not 1 leaves everything untouched.
     */
    @Override
    public void closeVideoVolume() {
        FeedAdVideoView adRender = videoRenderViews.get(adContainer);
        if (adRender == null) {
            return;
        }

        if (!adRender.getInUserController()) {
            return;
        }

        // The new value is written to the view's shared volume state, so views that share that
        // state object see it too.
        VideoVolumeState vState = adRender.volumeState;
        if (vState.volume == 1) {
            vState.volume = 0;
            PreferenceManager.getInstance().put("settings_volume_state", String.valueOf(adRender.volumeState.volume), 2);
            adRender.volume = adRender.volumeState.volume;
            TapFeedAd.VideoAdListener videoAdListener = adRender.videoAdListener;
            if (videoAdListener != null) {
                FeedAd feedAdSub = adRender.feedAd;
                if (feedAdSub != null) {
                    videoAdListener.onVideoVolumeClose(feedAdSub);
                }
            }


            // The player's volume and the icon are refreshed only while it is playing; exceptions
            // from the player are swallowed.
            try {
                VideoPlayer player = adRender.player;
                if (player != null && player.player.isPlaying()) {
                    adRender.applyVolume();
                    adRender.updateVolumeIcon();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Same state dispatch as a click, except state 2 is left alone here instead of pausing the
     * download.
     */
    @Override
    public void confirmDownload() {
        // A cleared context ends the call before any state is read.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        // An installed app that launches ends the confirmation, as on the click paths.
        if (tryLaunchInstalledApp(context)) {
            return;
        }

        int currentState = downloadPresenter.getDownloadStatus();

        switch (currentState) {
            case 1:
            case 5:
                // Without material info states 1 and 5 do nothing at all.
                if (adInfo.materialInfo != null) {
                    downloadPresenter.dispatchEvent(new DownloadPresenter.StartDownloadEvent(
                            adInfo));
                }
                break;

            case 3:
                downloadPresenter.dispatchEvent(new DownloadPresenter.ResumeEvent());
                break;

            case 2:
                break;

            default:
                // Unlike the click paths, the apk location is resolved from the raw context, not
                // from an activity.
                if (ApkFileLocator.locate(context, adInfo).exists()) {
                    if (downloadListener != null) {
                        downloadListener.onDownloadComplete();
                    }
                    downloadPresenter.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
                } else {
                    downloadPresenter.dispatchEvent(new DownloadPresenter.RestartEvent(adInfo));
                }
                break;
        }
    }

    /**
     * Releases the current container first, which also sets adContainer to null. Only after that
     * are the shared checker, trackers, overlay, throttle, video view and presenter cleaned, and
     * all listeners and references dropped last. Afterwards getAdView returns null because the
     * context is gone, and video calls find no entry.
     */
    @Override
    public void dispose() {
        // 清理广告容器
        ViewGroup container = adContainer;

        releaseContainer(container);

        // 清理其他资源
        if (visibilityChecker != null) {

            // Release errors are ignored so the rest of disposal still runs.
            try {
                FeedAdVideoView vr = videoRenderViews.get(container);
                if (vr != null) {
                    vr.release();
                }
            } catch (Throwable ignored) {
            }

            // container is null when the ad was never registered or was already released, so there
            // is no task to remove.
            if (container != null) {
                visibilityChecker.tasks.remove(container);
            }
            VisibilityChecker<TapFeedAd> vc2 = visibilityChecker;
            // The checker is shared by the activity's ads, so it is stopped and cleared only once
            // no other ad's task is left in it.
            if (vc2.tasks.isEmpty()) {
                vc2.stop();
                vc2.handler.removeCallbacksAndMessages(null);
                vc2.tasks.clear();
            }

        }

        // Stops any monitor still held; releaseContainer has usually nulled it already.
        if (exposureMonitor != null) {
            exposureMonitor.stop();
        }

        // Cleared so the tracker can no longer reach notifyValidView with the old listener.
        if (adInfo != null && adInfo.tapADTrackerObject != null) {
            adInfo.tapADTrackerObject.visibilityCallback = null;
        }

        ((FeedAdManager.AdRegistry) overlayHost).remove(FeedAd.this);
        // The overlay is dismissed and dropped here even when no container was registered.
        if (overlayController != null) {
            overlayController.dismiss();
            overlayController = null;
        }

        // Reset so a later registration of the same AdInfo can show its overlay again.
        if (adInfo != null) {
            adInfo.setOverlayShown(false);
        }
        // The throttle restarts from 0, as in releaseContainer.
        throttleTimer.lastClickTime = 0L;

        try {
            // releaseContainer above has usually removed this entry already; this repeats the
            // release for a view still mapped to the container, with failures ignored.
            FeedAdVideoView vr = videoRenderViews.remove(container);
            if (vr != null) {
                vr.stopPlay();
                VideoPlayer player = vr.player;
                if (player != null) {
                    player.release();
                    vr.player = null;
                    vr.playerListener = null;
                }
                ViewParent parentView = vr.getParent();
                if (parentView instanceof ViewGroup) {
                    ((ViewGroup) parentView).removeView(vr);
                }
            }
        } catch (Throwable t) {
            // 忽略 remove 失败
        }

        // The presenter's destroy errors are ignored, so the references below are still cleared.
        try {
            if (downloadPresenter != null) {
                downloadPresenter.dispatchEvent(new DestroyEvent());
            }
        } catch (Throwable ignored) {
        }

        // contextRef becomes an empty reference instead of null, so code that calls
        // contextRef.get() gets null rather than failing on a null field.
        interactionListener = null;
        downloadListener = null;
        installedListener = null;
        videoAdListener = null;
        exposureMonitor = null;
        visibilityChecker = null;
        attachStateListener = null;
        adContainer = null;
        contextRef = new WeakReference<>(null);
    }

    /**
     * Two instances are equal when their trackIds match, even if built from separate responses;
     * hashCode hashes the same field, so hash-based collections agree with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof FeedAd)) return false;
        FeedAd other = (FeedAd) obj;
        return other.adInfo.trackId.equals(adInfo.trackId);
    }

    /**
     * Returns the same listener instance on every call.
     */
    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
        return passiveClickListener;
    }

    /**
     * Returns null once the context is gone. With a registered container it reuses or creates the
     * container's video view and binds it to this ad on every call. Without a container it returns
     * an empty View. Worked example: the first call creates and maps a view, and a second call
     * returns that same instance re-bound.
     */
    @Override
    public View getAdView() {

        if (contextRef.get() == null) {
            return null;
        }

        ViewGroup container = adContainer;
        if (container != null) {

            FeedAdVideoView vr = videoRenderViews.get(container);
            if (vr == null) {
                // A new view receives the listener, volume state and option currently held, so
                // later setters only reach it through the map lookups below.
                Activity act = ActivityExclusions.getActivity(contextRef.get());
                vr = new FeedAdVideoView(act, null);
                vr.setVideoAdListener(videoAdListener);
                vr.volumeState = videoVolumeState;
                vr.setVideoOption(videoOption);
                // The key is adContainer, which equals container here because it was read just
                // above.
                videoRenderViews.put(adContainer, vr);
                // 设置曝光处理器
                vr.setExposureHandler(exposureMonitor);
                // Image mode 2 also gets the overlay attached over the new video view.
                if (getImageMode() == 2) {
                    attachVideoOverlay(act, vr);
                }
            }
            vr.bind(FeedAd.this);
            return vr;
        }

        return new View(contextRef.get());
    }

    /**
     * The size text is returned only when ByteSizeChecker accepts it; otherwise, and without app
     * info, the result is "".
     */
    @Override
    public String getApkSize() {

        AppInfo appInfo = adInfo.appInfo;
        if (appInfo != null) {
            if (ByteSizeChecker.isValidSize(appInfo.apkSizeText)) {
                return adInfo.appInfo.apkSizeText;
            }
        }
        return "";
    }

    /**
     * Returns 0 when the ad or its app info is missing.
     */
    @Override
    public long getApkSizeBytes() {

        if (adInfo != null) {
            AppInfo appInfo = adInfo.appInfo;
            if (appInfo != null) {
                return adInfo.appInfo.apkSizeBytes;
            }
        }
        return 0;
    }

    /**
     * Returns a view over adInfo that reads fields at call time, not a snapshot. The logo URL and
     * app name fall back to "", while the other getters read appInfo fields directly.
     */
    @Override
    public ComplianceInfo getComplianceInfo() {

        return new ComplianceInfo() {
            @Override
            public String getAdLogIconUrl() {
                LogoInfo logoInfo = adInfo.logoInfo;
                if (logoInfo == null) return "";
                ImageInfo img = logoInfo.logoImage;
                if (img == null) return "";
                return img.imageUrl;
            }

            @Override
            public String getAppName() {
                MaterialInfo materialInfo = adInfo.materialInfo;
                return materialInfo != null ? materialInfo.title : "";
            }

            @Override
            public String getAppVersion() {
                return adInfo.appInfo.appVersion;
            }

            @Override
            public String getDeveloperName() {
                return adInfo.appInfo.developerName;
            }

            @Override
            public String getFunctionDescUrl() {
                return adInfo.appInfo.functionDescUrl;
            }

            @Override
            public String getPermissionUrl() {
                return adInfo.appInfo.permissionUrl;
            }

            @Override
            public String getPrivacyUrl() {
                return adInfo.appInfo.privacyUrl;
            }
        };
    }

    /**
     * Returns "" without material info.
     */
    @Override
    public String getDescription() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        if (materialInfo == null) return "";
        return materialInfo.description;
    }

    /**
     * Returns "" when the app has no icon image.
     */
    @Override
    public String getIconUrl() {
        ImageInfo img = adInfo.appInfo.appIconImage;
        return img != null ? img.imageUrl : "";
    }

    /**
     * With material info the material's own list is returned, not a copy.
     */
    @Override
    public List<ImageInfo> getImageInfoList() {

        MaterialInfo materialInfo = adInfo.materialInfo;
        if (materialInfo != null) {
            return materialInfo.imageInfoList;
        }
        return emptyImageInfoList;
    }

    /**
     * Mode 2 is the value that getAdView and registration treat as video when deciding to attach
     * the video overlay.
     */
    @Override
    public int getImageMode() {
        return adInfo.materialInfo.imageMode;
    }

    /**
     * Returns 0 when the ad or its button interaction info is missing.
     */
    @Override
    public int getInteractionType() {

        if (adInfo != null) {
            InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
            if (btnInteractionInfo != null) {
                return btnInteractionInfo.interactionType;
            }
        }
        return 0;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    @Override
    public long getPrice() {
        return adInfo.bidPrice;
    }

    @Override
    public float getScore() {
        return adInfo.appInfo.score;
    }

    @Override
    public String getTitle() {

        MaterialInfo info = adInfo.materialInfo;
        if (info == null) {
            return "";
        }
        return info.title;
    }

    @Override
    public int hashCode() {
        return Objects.hash(adInfo.trackId);
    }

    /**
     * expireTime is scaled by 1000 before comparing with the current milliseconds. Worked example:
     * an expireTime of 5000 gives 5,000,000, and the ad is valid while the clock reads less than
     * that. The long literal keeps the product in long arithmetic.
     */
    @Override
    public boolean isValid() {

        return adInfo.expireTime * 1000L > DisplayUtils.currentTimeMillis();
    }

    /**
     * Mirror of closeVideoVolume: needs the current container's video view in user-controller
     * mode, and sets the volume to 1 only when it is not 1 already, storing "1" and firing
     * onVideoVolumeOpen.
     */
    @Override
    public void openVideoVolume() {
        FeedAdVideoView adRender = videoRenderViews.get(adContainer);
        if (adRender == null) {
            return;
        }

        if (!adRender.getInUserController()) {
            return;
        }
        VideoVolumeState vState = adRender.volumeState;
        if (vState.volume != 1) {
            vState.volume = 1;
            PreferenceManager.getInstance().put("settings_volume_state", String.valueOf(adRender.volumeState.volume), 2);
            adRender.volume = adRender.volumeState.volume;
            TapFeedAd.VideoAdListener videoAdListener = adRender.videoAdListener;
            if (videoAdListener != null) {
                FeedAd feedAdSub = adRender.feedAd;
                if (feedAdSub != null) {
                    videoAdListener.onVideoVolumeOpen(feedAdSub);
                }
            }


            // As in closeVideoVolume, the playing player is refreshed and its exceptions are
            // swallowed.
            try {
                VideoPlayer player = adRender.player;
                if (player != null && player.player.isPlaying()) {
                    adRender.applyVolume();
                    adRender.updateVolumeIcon();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Refreshes the context and the download presenter before delegating to the container
     * overload.
     */
    @Override
    public void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickableViews, List<View> creativeViews, List<View> descriptionViews, List<View> sourceViews, List<View> downloadViews, TapFeedAd.AdInteractionListener listener) {

        // 更新上下文引用
        if (activity != null) {
            // The activity wins; with a null activity the container's context is used, and with
            // both null the previous reference is kept.
            contextRef = new WeakReference<>(activity);
        } else {
            if (container != null) {
                contextRef = new WeakReference<>(container.getContext());
            }
        }

        // The presenter gets the new context and the current ad before any install check, and an
        // already installed app tells the listener once.
        if (downloadPresenter != null && contextRef.get() != null) {
            downloadPresenter.contextRef = new WeakReference<>(contextRef.get());
            downloadPresenter.updateAdInfo(adInfo);

            if (downloadPresenter.isInstalled()) {
                if (downloadListener != null && downloadListener != installedListener) {
                    installedListener = downloadListener;
                    downloadListener.onInstalled();
                }
            }
        }

        // compareAndSet makes the replacement happen on the first registration only, even across
        // threads. The old presenter is destroyed before the new one is created. The checker comes
        // from the registry for this activity, replacing the one passed to the constructor.
        if (preloadSupportSwitch && registered.compareAndSet(false, true)) {

            if (downloadPresenter != null) {
                downloadPresenter.dispatchEvent(new DestroyEvent());
            }
            downloadPresenter = new DownloadPresenter(contextRef.get(), createDownloadCallback(), adInfo, AdType.NativeFeedAd);

            visibilityChecker = ((FeedAdManager.AdRegistry) overlayHost).getVisibilityChecker(activity);
        }

        // Delegation happens after the presenter and checker swap, so the visibility task below
        // goes to the new checker.
        registerViewForInteraction(container, clickableViews, creativeViews, descriptionViews, sourceViews, downloadViews, listener);
    }

    /**
     * The previous container is released first, so its video view, monitor, overlay and attach
     * listener are gone before the new ones are set up.
     */
    @Override
    public void registerViewForInteraction(ViewGroup container, List<View> clickableViews, List<View> creativeViews, List<View> descriptionViews, List<View> sourceViews, List<View> downloadViews, AdInteractionListener listener) {
        // 清理旧容器（如果存在）
        releaseContainer(adContainer);
        // A null listener keeps the old interactionListener, but the click lambdas below capture
        // the argument itself, so those views report to null.
        if (listener != null) {
            this.interactionListener = listener;
        }
        this.clickableViews = creativeViews;
        // Computed once here, so a later setIsSelfDoubleWindow does not change these views;
        // handleAdClick recomputes the value at click time.
        final boolean selfDoubleWindowTmp = this.selfDoubleWindow && null != adInfo && null != adInfo.btnInteractionInfo && adInfo.btnInteractionInfo.interactionType == 1;
        if (clickableViews != null) {
            // Each lambda captures its own view v; originalView is the view passed to onClick.
            for (View v : clickableViews) {
                v.setOnClickListener(originalView -> FeedAd.this.onClickableViewClick(listener, selfDoubleWindowTmp, v, originalView));
            }
        }

        if (creativeViews != null) {
            // Creative views route through handleAdClick with click area "creative_view".
            for (View v : creativeViews) {
                v.setOnClickListener(originalView -> FeedAd.this.onCreativeViewClick(listener, v, originalView));
            }
        }

        if (descriptionViews != null) {
            for (View view : descriptionViews) {
                // Description views open the function description page.
                view.setOnClickListener(FeedAd.this::openFunctionDescPage);
            }
        }

        if (downloadViews != null) {
            for (View view : downloadViews) {
                // Download views open the permission page.
                view.setOnClickListener(FeedAd.this::openPermissionPage);
            }
        }

        if (sourceViews != null) {
            for (View view : sourceViews) {
                // Source views open the privacy page.
                view.setOnClickListener(FeedAd.this::openPrivacyPage);
            }
        }

        if (downloadViews != null) {
            for (View view : downloadViews) {
                view.setOnClickListener(FeedAd.this::openPermissionDetail);
            }
        }

        // 注册可见性检测
        if (visibilityChecker != null) {

            // Uses 30 unless the tracker has an enabled time rule, whose duration is then cast to
            // int. Worked example: a duration of 1000 gives 1000; with no rule the value stays 30.
            int exposureTimeMs = 30;
            if (adInfo != null && adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject.timeRuleEnabled) {
                exposureTimeMs = (int) adInfo.tapADTrackerObject.exposureTrackerObject.timeRuleDuration;
            }

            VisibilityChecker<TapFeedAd> controller = visibilityChecker;

            // Create new task
            VisibilityChecker.VisibilityCheckTask task = new VisibilityChecker.VisibilityCheckTask<>(FeedAd.this);
            // Remove-then-put keeps one task per container even when the same container is
            // registered again.
            controller.tasks.remove(container);
            task.viewRef = new WeakReference<>(container);
            task.exposureTime = exposureTimeMs;
            controller.tasks.put(container, task);
            // start is called on every registration, on a checker that can also hold other ads'
            // tasks.
            controller.start();
        }

        // Set after the old container's release and after the task is added, so releaseContainer
        // above acted on the previous container.
        this.adContainer = container;

        // 添加容器生命周期清理监听器
        if (container != null) {
            // The detach handler releases only while v is still the current adContainer, so a
            // container that was replaced does nothing on detach.
            attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // 当容器从窗口分离时自动清理资源
                    if (v == adContainer && v instanceof ViewGroup) {

                        releaseContainer((ViewGroup) v);
                    }
                }
            };
            // The listener is kept in attachStateListener so releaseContainer can remove it.
            container.addOnAttachStateChangeListener(attachStateListener);

            // 初始化曝光监控器
            exposureMonitor = new ExposureMonitor(adContainer, () -> FeedAd.this.reportValidExposure(listener));

            // 容器注册完成后触发origin曝光
            if (adInfo != null && adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null) {
                // 设置曝光处理器
                exposureMonitor.setTracker(adInfo.tapADTrackerObject.exposureTrackerObject);

                // 设置有效可见性回调
                adInfo.tapADTrackerObject.visibilityCallback = () -> FeedAd.this.notifyValidView(listener);

                // 触发origin曝光
                TapADLogger.e("\ud83c\udfaf\ud83c\udfaf\ud83c\udfaf \u81ea\u6e32\u67d3Feed\u5e7f\u544a\u6ce8\u518c\u4ea4\u4e92\uff0c\u89e6\u53d1origin\u66dd\u5149 - trackId: " + adInfo.trackId);
                // The monitor's tracker and the visibility callback are assigned before tracking
                // starts on the container.
                adInfo.tapADTrackerObject.exposureTrackerObject.startTracking(container);

                // 标准事件：ad_shown (render_type=feed) 和 exposure_origin (material_type=feed_ad)
                if (adInfo.trackBackData != null) {
                    // Both standard events share one try, so a failure in the first skips the
                    // second; errors are only logged.
                    try {
                        java.util.Map<String, Object> adShownExtras = new java.util.HashMap<>();
                        adShownExtras.put("render_type", "feed");
                        EventTracker.getInstance().trackRender(AdType.NativeFeedAd, adInfo, adShownExtras);

                        java.util.Map<String, Object> originExtras = new java.util.HashMap<>();
                        originExtras.put("render_type", "feed");
                        originExtras.put("material_type", "feed_ad");
                        EventTracker.getInstance().trackOriginExposure(adInfo.trackBackData.requestId,
                                adInfo.trackId, originExtras);
                    } catch (Exception trackingError) {
                        TapADLogger.e("TapFeedAdImpl: Error tracking standard ad_shown/exposure_origin", trackingError);
                    }
                }
            } else {
                // Without a tracker only this log is written; the exposure monitor built above
                // still exists, without a tracker set.
                TapADLogger.e("\u274c \u81ea\u6e32\u67d3Feed\u5e7f\u544a\u65e0\u6cd5\u89e6\u53d1origin\u66dd\u5149 - \u7f3a\u5c11\u5fc5\u8981\u5bf9\u8c61");
            }

            // 设置悬浮窗按钮（如果有可点击View）
            if (clickableViews != null && !clickableViews.isEmpty()) {
                // The overlay is placed over the first clickable view, wrapped if needed, as long
                // as the activity is live.
                Activity act = ActivityExclusions.getActivity(contextRef.get());
                setupOverlayIfNeeded(clickableViews, act);
            } else {
                // 如果没有可点击View，但是视频广告，也要添加悬浮窗
                if (getImageMode() == 2) {
                    // The lookup uses the new adContainer, so it finds a video view only if
                    // getAdView already created one for this container.
                    FeedAdVideoView vr = videoRenderViews.get(adContainer);
                    if (vr != null) {
                        Activity act = ActivityExclusions.getActivity(contextRef.get());
                        attachVideoOverlay(act, vr);
                    }
                }
            }
        }
    }

    /**
     * Render feed ad with custom style
     */
    @Override
    public void render(Activity activity, FeedOption feedOption) {
        TapADLogger.e("=== TapFeedAdImpl.render \u88ab\u8c03\u7528 ===");
        TapADLogger.e("renderListener\u662f\u5426\u4e3anull: " + (expressRenderListener == null));

        // With no render listener there is nothing to report a failure to, so the method only
        // logs.
        if (expressRenderListener == null) {
            TapADLogger.e("\u274c\u274c\u274c renderListener\u4e3anull\uff0c\u8bf7\u5148\u8c03\u7528setExpressRenderListener");
            return;
        }

        // A null activity is reported through onRenderFail with code 101004.
        if (activity == null) {
            TapADLogger.e("\u274c activity\u4e3anull");
            expressRenderListener.onRenderFail(null, this, 101004, "Context \u4e3a\u7a7a");
            return;
        }

        // Collects the views that the templated view will treat as clickable.
        List<View> clickableView = new ArrayList<>();

        LayoutInflater inflater;
        TapFeedAdView adView;

        TapADLogger.e("Feed\u5e7f\u544a\u5f00\u59cbswitch - Style: " + adInfo.getExpressFeedAdStyle());
        // The style string picks a layout; each case inflates with a null parent, inits the view
        // with this ad, the option and both listeners, and chooses which child views are
        // clickable. Unknown styles fall to the text-image default layout.
        switch (adInfo.getExpressFeedAdStyle()) {
            // Download styles make the interaction button and progress bar clickable.
            case "feed_text_image_download_1":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_text_image_download_first, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getBtnInteraction());
                clickableView.add(adView.getProgressBar());
                break;
            case "feed_text_image_download_2":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_text_image_download_two, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getBtnInteraction());
                clickableView.add(adView.getProgressBar());
                break;
            // Image and video views are clickable for the score and default styles.
            case "feed_text_image_score":
                TapADLogger.e("\u521b\u5efafeed_text_image_score\u7c7b\u578bView");
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_text_image_score, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                break;
            // Float and mini styles also hide the volume icon.
            case "feed_text_float_score":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_text_float_score, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                adView.setVolumeImageVisible(View.GONE);
                break;
            case "feed_text_float_default":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_text_float_default, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                adView.setVolumeImageVisible(View.GONE);
                break;
            case "feed_text_float_only":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_text_float_only, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                adView.setVolumeImageVisible(View.GONE);
                break;
            case "feed_image_text_score":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_image_text_score, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                break;
            case "feed_image_text_default":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_image_text_default, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                break;
            case "feed_image_text_download":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_image_text_download, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getBtnInteraction());
                clickableView.add(adView.getProgressBar());
                break;
            case "feed_mini_image_text_score":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_mini_image_text_score, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                adView.setVolumeImageVisible(View.GONE);
                break;
            case "feed_mini_image_text_default":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_mini_image_text_default, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                adView.setVolumeImageVisible(View.GONE);
                break;
            case "feed_mini_text_image_score":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_mini_text_image_score, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                adView.setVolumeImageVisible(View.GONE);
                break;
            case "feed_mini_text_image_default":
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_mini_text_image_default, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
                adView.setVolumeImageVisible(View.GONE);
                break;
            // Any unmatched style gets the text-image default layout with image and video
            // clickable and the volume icon left as is.
            default:
                inflater = LayoutInflater.from(activity);
                adView = (TapFeedAdView) inflater.inflate(R.layout.tapad_feed_ad_view_text_image_default, null);
                adView.init(
                        this,
                        feedOption,
                        expressRenderListener,
                        this.videoAdListener
                );
                clickableView.add(adView.getAdImageView());
                clickableView.add(adView.getAdVideoView());
        }

        // Click handling for templated views is set up by the view itself rather than by
        // registerViewForInteraction.
        adView.registerClickViews(clickableView);

        // 渲染成功后触发origin曝光
        if (adInfo != null && adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null) {
            TapADLogger.e("\ud83c\udfaf\ud83c\udfaf\ud83c\udfaf Feed\u5e7f\u544a\u6e32\u67d3\u6210\u529f\uff0c\u89e6\u53d1origin\u66dd\u5149 - trackId: " + adInfo.trackId + ", \u6837\u5f0f: " + adInfo.getExpressFeedAdStyle());
            // Exposure tracking starts on the inflated view, which has no parent yet.
            adInfo.tapADTrackerObject.exposureTrackerObject.startTracking(adView);
        } else {
            TapADLogger.e("\u274c Feed\u5e7f\u544a\u65e0\u6cd5\u89e6\u53d1origin\u66dd\u5149 - \u7f3a\u5c11\u5fc5\u8981\u5bf9\u8c61");
        }

        // The success callback comes after tracking has started; the host attaches the returned
        // view.
        expressRenderListener.onRenderSuccess(adView);
        TapADLogger.e("=== TapFeedAdImpl.render \u6267\u884c\u5b8c\u6210 ===");
    }

    /**
     * Render feed ad with the activity of the current context
     */
    @Override
    public void render(FeedOption feedOption) {
        // A context that yields no activity leads to onRenderFail through the other overload.
        Activity activity = ActivityExclusions.getActivity(contextRef.get());
        render(activity, feedOption);
    }

    @Override
    public void sendLossNotification(Map<String, Object> loseExt) {

        // Sends a loss notification for this ad with the given extras when a notifier was
        // supplied.
        if (winLossNotifier != null) {
            winLossNotifier.sendNotification(AdType.NativeFeedAd, false, adInfo, loseExt);
        }
    }

    @Override
    public void sendWinNotification(Map<String, Object> winExt) {

        // Sends a win notification for this ad with the given extras when a notifier was supplied.
        if (winLossNotifier != null) {
            winLossNotifier.sendNotification(AdType.NativeFeedAd, true, adInfo, winExt);
        }
    }

    /**
     * Replays the presenter's current state to a new listener so it starts in sync; the installed
     * check comes first. Worked example: state 3 with progress 40 gives
     * onUpdateDownloadProgress(40), then onDownloadPause. State 2 gives onDownloadStart before the
     * progress.
     */
    @Override
    public void setDownloadListener(TapAppDownloadListener downloadListener) {
        // A null listener is stored too, clearing the old one, and nothing is replayed.
        this.downloadListener = downloadListener;

        if (downloadListener != null && downloadPresenter != null) {

            int currentState = downloadPresenter.getDownloadStatus();

            if (downloadPresenter.isInstalled()) {

                if (this.downloadListener != null && this.downloadListener != this.installedListener) {
                    this.installedListener = this.downloadListener;
                    this.downloadListener.onInstalled();
                }
            } else if (DownloadStateChecker.isState(currentState, 1)) {

                this.downloadListener.onIdle();
            } else if (DownloadStateChecker.isState(currentState, 5)) {

                this.downloadListener.onDownloadError();
            } else if (DownloadStateChecker.isState(currentState, 2)) {
                this.downloadListener.onDownloadStart();
                int p = downloadPresenter.getDownloadProgress();
                this.downloadListener.onUpdateDownloadProgress(p);
            } else if (DownloadStateChecker.isState(currentState, 3)) {

                int p = downloadPresenter.getDownloadProgress();
                this.downloadListener.onUpdateDownloadProgress(p);
                this.downloadListener.onDownloadPause();
            } else if (DownloadStateChecker.isState(currentState, 4)) {
                // 下载完成事件
                this.downloadListener.onDownloadComplete();
            }
        }
    }

    @Override
    public void setExpressRenderListener(TapFeedAd.ExpressRenderListener listener) {
        // Must be called before render, which requires it.
        this.expressRenderListener = listener;
    }

    @Override
    public void setIsSelfDoubleWindow(boolean selfDoubleWindow) {
        // Read at click time by handleAdClick, but only at registration time for views already
        // registered.
        this.selfDoubleWindow = selfDoubleWindow;
    }

    @Override
    public void setVideoAdListener(TapFeedAd.VideoAdListener videoAdListener) {
        // The view already mapped to the current container is updated; a view created later in
        // getAdView gets it from the field.
        this.videoAdListener = videoAdListener;
        FeedAdVideoView wg = videoRenderViews.get(adContainer);
        if (wg == null) {
            return;
        }
        wg.setVideoAdListener(videoAdListener);
    }

    @Override
    public void setVideoOption(VideoOption videoOption) {

        // A null option keeps the current one, but the current option is still reapplied to the
        // video view.
        if (videoOption != null) {
            this.videoOption = videoOption;
            this.videoOptionSet = true;
        }
        FeedAdVideoView adRender = videoRenderViews.get(adContainer);
        if (adRender != null) {
            adRender.setVideoOption(this.videoOption);
        }
    }

    /**
     * Turns on the user-controller mode that the volume, visibility, start and stop methods
     * require; without it they return without doing anything.
     */
    @Override
    public void setVideoPlaySelfController(boolean v) {
        FeedAdVideoView adRender = videoRenderViews.get(adContainer);
        if (adRender == null) {
            return;
        }
        adRender.setInUserController(v);
    }

    @Override
    public void setVolumeVisible(boolean visible) {
        FeedAdVideoView adRender = videoRenderViews.get(adContainer);
        if (adRender == null) {
            return;
        }

        if (!adRender.getInUserController()) {
            return;
        }
        adRender.setVolumeVisible(visible);
    }

    @Override
    public void startVideoPlay() {
        FeedAdVideoView adRender = videoRenderViews.get(adContainer);
        if (adRender == null) {
            return;
        }

        if (!adRender.getInUserController()) {
            return;
        }

        // The forbidden flag is cleared before starting, and stopVideoPlay sets it again.
        adRender.setForbiddenPlay(false);
        adRender.startPlay();
    }

    @Override
    public void stopVideoPlay() {
        FeedAdVideoView adRender = videoRenderViews.get(adContainer);
        if (adRender == null) {
            return;
        }

        if (!adRender.getInUserController()) {
            return;
        }
        // The forbidden flag is set before stopping.
        adRender.setForbiddenPlay(true);
        adRender.stopPlay();
    }

    /**
     * Returns a new callback bound to this ad on each call, used by the constructor and the
     * preload replacement.
     */
    public FeedAdCallback createDownloadCallback() {
        return new FeedAdCallback(this);
    }

    private void setupOverlayIfNeeded(List<View> clickableViews, Activity activity) {

        // Skips when there is nothing to wrap, no ad, or no live activity.
        if (clickableViews.isEmpty() || adInfo == null || activity == null || activity.isFinishing()) {
            return;
        }

        // 清理旧的overlay（如果存在）
        if (overlayController != null) {
            // The old overlay is dismissed but the AdInfo shown flag is not cleared here, so
            // showOverlay proceeds only if it was already reset.
            overlayController.dismiss();
            overlayController = null;
        }

        try {
            View firstClickableView = clickableViews.get(0);
            // Only the first clickable view gets the overlay; a null wrapper means no overlay.
            ViewGroup targetContainer = wrapForOverlay(activity, firstClickableView);
            if (targetContainer != null) {
                showOverlay(activity, targetContainer);
            }
        } catch (Exception e) {
            // Overlay failures are logged so registration still completes.
            ErrorLogger.log(e, new StringBuilder("TapFeedAdImpl: Failed to setup overlay: "));
        }
    }

    /**
     * Shows at most one overlay per AdInfo, guarded by the overlayShown flag. The flag is reset by
     * releaseContainer, dispose and attachVideoOverlay's dismiss. Clipping is turned off so the
     * overlay can draw outside the container's bounds.
     */
    public void showOverlay(Activity activity, ViewGroup container) {

        if (adInfo != null && adInfo.isOverlayShown()) {
            return;
        }

        // 防止重复显示
        adInfo.setOverlayShown(true);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        // The overlay's click handler is onOverlayClick, whose boolean tells the overlay whether
        // to carry on after the throttle and landing-page check.
        OverlayController.Builder builder = new OverlayController.Builder(activity);
        builder.scene = "feed";
        builder = builder.setAdInfo(adInfo);
        builder.container = container;
        builder.callback = new FeedOverlayCallback(this);
        builder.clickHandler = this::onOverlayClick;
        // show() returns the controller kept for later dismissal.
        this.overlayController = builder.build().show();
    }

    public void attachVideoOverlay(Activity activity, FeedAdVideoView videoView) {

        // Needs an ad and a live activity; otherwise no overlay is placed.
        if (adInfo == null) {
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The dismissed overlay's flag is cleared, so the one shown over the video view is not
        // taken for it.
        if (overlayController != null) {
            overlayController.dismiss();
            overlayController = null;
            adInfo.setOverlayShown(false);
        }

        // An attached view defers showing to a posted runnable, and a detached one waits for a
        // VideoAttachListener. showOverlayIfAbsent then skips if another overlay appeared in
        // between.
        if (videoView.isAttachedToWindow()) {
            videoView.post(() -> showOverlayIfAbsent(videoView));
        } else {
            videoView.addOnAttachStateChangeListener(new VideoAttachListener(this, videoView));
        }
    }

    /**
     * 处理广告点击事件（统一方法）
     *
     * @param activity      Activity 上下文
     * @param clickLocation 点击位置描述（上报为 click_area，如 "overlay"、"creative_view" 等）
     */
    public void handleAdClick(Activity activity, String clickLocation, TapFeedAd.AdInteractionListener listener, View originalView) {

        // Without an activity the click is not even reported.
        if (activity == null) {
            return;
        }

        // Requires button interaction info; overlay and creative clicks share this check.
        if (adInfo == null || adInfo.btnInteractionInfo == null) {
            return;
        }

        // Click reporting goes through the tracker object when there is one, and otherwise through
        // filtered click monitor URLs.
        if (adInfo.tapADTrackerObject != null) {
            adInfo.tapADTrackerObject.report(0);
        } else {
            List<String> clickMonitorUrls = MonitorUrlFilter.filter(0, adInfo.clickMonitorUrls);
            MonitorReporter.trackEventsWithFilter(clickMonitorUrls, null, adInfo.getClickMonitorHeaderListWrapper());
        }

        // 标准事件：user_click
        if (adInfo.trackBackData != null) {
            try {
                java.util.Map<String, Object> clickExtras = new java.util.HashMap<>();
                clickExtras.put("click_area", clickLocation);
                clickExtras.put("click_type", "interaction");
                clickExtras.put("feed_type", "native");
                clickExtras.putAll(TrackingParamsBuilder.buildParams(adInfo));
                // Adds the mapped download state only when a presenter exists.
                if (downloadPresenter != null) {
                    clickExtras.put("download_state", DownloadStatusMapper.ordinal(downloadPresenter.getDownloadStatus()));
                }

                EventTracker.getInstance().trackUserClick(adInfo.trackBackData.requestId,
                        adInfo.trackId, AdType.NativeFeedAd, clickExtras);
            } catch (Exception trackingError) {
                TapADLogger.e("TapFeedAdImpl: Error tracking standard user_click", trackingError);
            }
        }

        // 如果是悬浮窗广告，直接显示悬浮窗
        boolean isInteractionTypeDownload = selfDoubleWindow && null != adInfo
                && null != adInfo.btnInteractionInfo && adInfo.btnInteractionInfo.interactionType == 1;
        // With selfDoubleWindow on and button type 1, the listener gets the confirm and click
        // callbacks and the ad does nothing more.
        if (listener != null && isInteractionTypeDownload) {
            listener.onDownloadWindowConfirm(FeedAd.this);
            listener.onAdClicked(originalView, FeedAd.this); // 互动元素点击也要触发广告点击回调
            return;
        }

        // 下载类型
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            // Read before tryLaunchInstalledApp, so the switch uses the state from before any
            // launch.
            int downloadState = downloadPresenter.getDownloadStatus();

            if (!tryLaunchInstalledApp(activity)) {

                // Worked example: selfDoubleWindow true, type 1 and a null listener skip the
                // hand-off above, so the window test fails and the state switch runs instead of
                // the window.
                if (adInfo.btnInteractionInfo.downloadWindowType == 1
                        && !isInteractionTypeDownload) {
                    if (downloadWindowListener != null) {
                        ((FeedAdManager.DownloadWindowHost) downloadWindowListener).showDownloadWindow(FeedAd.this, false);
                    }
                } else {
                    // Same state dispatch as the passive click: 1 or 5 start when material exists,
                    // 2 pauses, 3 resumes, and any other state installs an existing apk or
                    // restarts the download.
                    switch (downloadState) {
                        case 1:
                        case 5:
                            if (adInfo.materialInfo != null) {
                                downloadPresenter.dispatchEvent(new DownloadPresenter.StartDownloadEvent(
                                        adInfo));
                            }
                            break;

                        case 2:
                            downloadPresenter.dispatchEvent(new DownloadPresenter.PauseEvent());
                            break;

                        case 3:
                            downloadPresenter.dispatchEvent(new DownloadPresenter.ResumeEvent());
                            break;

                        default:
                            if (ApkFileLocator.locate(activity, adInfo).exists()) {
                                if (downloadListener != null) {
                                    downloadListener.onDownloadComplete();
                                }
                                downloadPresenter.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
                            } else {
                                downloadPresenter.dispatchEvent(new DownloadPresenter.RestartEvent(adInfo));
                            }
                            break;
                    }
                }
            }
        } else {

            // Other interaction types launch through AdActionLauncher with false as the second
            // argument.
            AdActionLauncher.launch(activity, false, adInfo, downloadPresenter);
        }

        // 自渲染广告点击回调
        if (listener != null && originalView != null) {
            // Overlay clicks pass a null originalView and so skip this callback; the hand-off
            // branch above returns before reaching it.
            listener.onAdCreativeClick(originalView, FeedAd.this);
        }
    }

    /**
     * Called from a posted runnable or an attach listener, so the overlay may already exist, or
     * the activity may be finishing, by the time it runs.
     */
    private void showOverlayIfAbsent(ViewGroup container) {

        if (overlayController != null) {
            return;
        }

        Activity act = ActivityExclusions.getActivity(contextRef.get());
        if (act == null || act.isFinishing()) {
            return;
        }

        showOverlay(act, container);
    }

    /**
     * Reached through the tracker's visibilityCallback and shares validViewReported with
     * reportValidExposure, so only the first of the two notifies.
     */
    private void notifyValidView(TapFeedAd.AdInteractionListener listener) {
        if (listener != null && !validViewReported) {
            validViewReported = true; // 标记已上报，防止重复
            listener.onAdValidView(FeedAd.this);
        }
    }

    /**
     * Works for any container: its task and video view are always released. The ad-wide parts
     * below run only when it is the current adContainer, which ends with adContainer set to null.
     */
    public void releaseContainer(ViewGroup container) {

        if (container == null) {
            return;
        }

        if (visibilityChecker != null) {
            visibilityChecker.tasks.remove(container);
        }

        // Removing the entry first means later lookups for this container find nothing even if the
        // release below throws.
        FeedAdVideoView vr = videoRenderViews.remove(container);
        if (vr != null) {
            try {
                vr.stopPlay();
                VideoPlayer player2 = vr.player;
                if (player2 != null) {
                    player2.release();
                    vr.player = null;
                    vr.playerListener = null;
                }

                // 清除父容器中的视频View，防止重用
                ViewParent parentView = vr.getParent();
                // The video view is detached from its parent so it cannot stay in a reused
                // container.
                if (parentView instanceof ViewGroup) {
                    ((ViewGroup) parentView).removeView(vr);
                }
            } catch (Throwable ignored) {
            }
        }

        // 清理 adContainer 特定的资源
        if (container == adContainer) {
            // Detached first so the detach handler cannot call releaseContainer again for this
            // container.
            if (attachStateListener != null) {
                container.removeOnAttachStateChangeListener(attachStateListener);
                attachStateListener = null;
            }

            // The monitor, overlay and overlay flag are reset together so the next registration
            // starts a fresh overlay.
            if (exposureMonitor != null) {
                exposureMonitor.stop();
                exposureMonitor = null;
            }

            if (overlayController != null) {
                overlayController.dismiss();
                overlayController = null;
            }

            if (adInfo != null) {
                adInfo.setOverlayShown(false);
            }

            // The overlay click throttle restarts from 0.
            throttleTimer.lastClickTime = 0L;
            // 检查对象是否有效，防止空指针异常
            if (adInfo != null && adInfo.tapADTrackerObject != null) {
                // Cleared so the tracker stops calling notifyValidView with the old listener.
                adInfo.tapADTrackerObject.visibilityCallback = null;
            }
            ((FeedAdManager.AdRegistry) overlayHost).remove(FeedAd.this);
            // Cleared last, after the comparisons above used it.
            adContainer = null;
        }
    }

    /**
     * Sends the win or loss result; isWin tells which one, and ext carries the caller's extras.
     */
    public interface WinLossNotifier {

        void sendNotification(AdType adType, boolean isWin, AdInfo adInfo, Map<String, Object> ext);
    }

    /**
     * Only the field type of downloadWindowListener; the stored object is cast to
     * FeedAdManager.DownloadWindowHost where used.
     */
    public interface DownloadWindowListener {

    }

    /**
     * Only the field type of overlayHost; the stored object is cast to FeedAdManager.AdRegistry
     * where used.
     */
    public interface OverlayHostCallback {

    }
}
