package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the feed ads of one activity and keeps what its ads share: the video sound, the activity's visibility
 * checker, the ads handed out, and the download window of a download ad (one at a time).
 */
public final class FeedAdManager {

    public final WeakReference<Activity> activityRef;
    public final VideoVolumeState volumeState;
    public final AdStateRegistry stateRegistry = new AdStateRegistry();
    public final DownloadWindowHost downloadWindowHost = new DownloadWindowHost(this);
    public final AdRegistry adRegistry = new AdRegistry(this);
    public final FeedAd.WinLossNotifier winLossNotifier;
    public FloatingAdDialogFragment floatingDialog;

    public FeedAdManager(Activity activity, FeedAd.WinLossNotifier winLossNotifier) {
        this.activityRef = new WeakReference<>(activity);
        this.winLossNotifier = winLossNotifier;
        // The sound the user last chose for a feed video (FeedAd stores it); muted until then.
        this.volumeState = new VideoVolumeState(
                "1".equals(PreferenceManager.getInstance().get("settings_volume_state", String.class, 2)) ? 1 : 0);
    }

    /** The listener gets the ad, or the failure's code, on the main thread. */
    public void load(final AdRequest request, final TapAdNative.FeedAdListener listener) {
        new AdLoader(request, AdType.NativeFeedAd).load(new AdFetcher.AdLoadResultListener() {
            @Override
            public void onError(Exception e) {
                AdErrorHandler.handle(e, listener, request.spaceId, AdType.NativeFeedAd);
            }

            @Override
            public void onAdLoaded(Object result) {
                AdInfo adInfo = (AdInfo) result;
                // The activity may already have been collected, in which case this is null.
                Activity activity = activityRef.get();
                FeedAd ad = new FeedAd(adInfo, new WeakReference<>(activity),
                        adRegistry.getVisibilityChecker(activity), new WeakHashMap<>(), volumeState,
                        downloadWindowHost, winLossNotifier, adRegistry);
                // The ad stays in this set until AdRegistry.remove takes it out.
                adRegistry.ads.add(ad);
                stateRegistry.add(ad, adInfo, adInfo.adObject);
                listener.onFeedAdLoad(Collections.singletonList(ad));
            }
        });
    }

    public void closeDownloadWindow() {
        // Read and cleared first, so a second call finds nothing left to dismiss.
        FloatingAdDialogFragment dialog = floatingDialog;
        floatingDialog = null;
        if (dialog != null) {
            // Allowing state loss lets the window close even after the activity has saved its
            // state.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * An ad on screen for its exposure time counts as shown (its view monitor URLs; an ad with an enabled tracker
     * reports to the tracker at its valid show instead), and its exposure monitor starts timing the valid show.
     */
    static void onExposed(TapFeedAd ad, View view) {
        // Every TapFeedAd given to the checker must be a FeedAd, and its adInfo must carry a
        // tracker object.
        AdInfo adInfo = ((FeedAd) ad).adInfo;
        ExposureTrackerObject tracker = adInfo.tapADTrackerObject.exposureTrackerObject;
        if (tracker == null || !tracker.enabled) {
            MonitorReporter.trackEventsWithFilter(adInfo.viewMonitorUrls, null,
                    adInfo.getViewMonitorHeaderListWrapper());
        }
        if (((FeedAd) ad).exposureMonitor != null) {
            ((FeedAd) ad).exposureMonitor.start();
        }
    }

    /** Shows a download ad's floating window over the ad's activity. */
    public static final class DownloadWindowHost implements FeedAd.DownloadWindowListener {

        public final FeedAdManager owner;

        public DownloadWindowHost(FeedAdManager owner) {
            this.owner = owner;
        }

        public void showDownloadWindow(FeedAd ad, boolean fromView) {
            Activity activity = ActivityExclusions.getActivity(ad.contextRef.get());
            // A missing or finishing activity gets no window, and any open window is left as it
            // is.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Closes the previous window first, so at most one download window is open.
            owner.closeDownloadWindow();
            FloatingAdDialogFragment fragment = new FloatingAdDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable("extra_ad_info", ad.adInfo);
            fragment.setArguments(args);
            fragment.adController = ad.downloadPresenter;
            fragment.dismissListener = new AdManagerCallback(this, fragment);
            // Recorded before show, so closeDownloadWindow can dismiss it right away.
            owner.floatingDialog = fragment;
            fragment.show(activity.getFragmentManager(), "tapad_floating_dialog");
        }
    }

    /** The ads handed out, and one visibility checker per activity for their containers. */
    public static final class AdRegistry implements FeedAd.OverlayHostCallback {

        public final FeedAdManager owner;
        public final Set<FeedAd> ads = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Weak keys, so a checker is dropped once its activity is collected.
         */
        private final Map<Activity, VisibilityChecker<TapFeedAd>> checkers = new WeakHashMap<>();

        public AdRegistry(FeedAdManager owner) {
            this.owner = owner;
        }

        public VisibilityChecker<TapFeedAd> getVisibilityChecker(Activity activity) {
            VisibilityChecker<TapFeedAd> checker = checkers.get(activity);
            // The first request for an activity creates its checker; later requests reuse it.
            if (checker == null) {
                checker = new VisibilityChecker<>(FeedAdManager::onExposed);
                checkers.put(activity, checker);
            }
            return checker;
        }

        public void remove(FeedAd ad) {
            ads.remove(ad);
        }
    }
}
