/*
 * Reuses the portrait reward screen and swaps in the landscape layout and banner through
 * overridden hooks. setContentView redirects every layout request, viewsInit ties the banner to
 * exposure tracking, and bindBanner fills and rounds it. refreshBanners, onPause and onDestroy
 * handle the banner's timer, avatar surface and download listener before the parent's own steps
 * run.
 */
package com.tapsdk.tapad.stub.activity;

import android.media.MediaPlayer;
import android.view.View;

import com.tapsdk.tapad.AdInteractionUtils;
import com.tapsdk.tapad.ExposureMonitor;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.RoundRectOutline;
import com.tapsdk.tapad.internal.ui.views.banner.NewRewardLandscapeBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The reward video screen in landscape: the portrait screen's job (video, countdown, reward, skip/close, speed-up
 * tip, popup, overlay, the AdEventHub channel) with its own layout and the landscape banner.
 */
public class Stub_Standard_Landscape_Activity extends Stub_Standard_Portrait_Activity {
    public NewRewardLandscapeBannerView landscapeBannerView;

    /** Either of the portrait screen's layouts becomes the landscape one. */
    @Override
    public void setContentView(int layoutResID) {
        // The requested id is ignored, so every call from the parent installs the landscape
        // layout.
        super.setContentView(R.layout.tapad_activity_new_reward_landscape);
    }

    @Override
    public void viewsInit(AdInfo info) {
        // The parent's setup runs first; then exposureMonitor is set to a monitor that watches the
        // landscape banner and reports through reportVisibility with the ad's exposure tracker.
        super.viewsInit(info);
        landscapeBannerView = findViewById(R.id.landscapeBannerView);
        (exposureMonitor = new ExposureMonitor(landscapeBannerView, this::reportVisibility))
                .setTracker(info.tapADTrackerObject.exposureTrackerObject);
        info.tapADTrackerObject.visibilityCallback = this::reportVisibility;
    }

    @Override
    public void bindBanner(AdInfo info) {
        landscapeBannerView.setVisibility(View.VISIBLE);
        landscapeBannerView.bindAd(this, info, downloadPresenter, actionCallback);
        // Twelve density-independent pixels rounded to whole pixels: at density 3.0, 12 × 3.0 +
        // 0.5 = 36.5, cast to 36.
        int radius = (int) (getResources().getDisplayMetrics().density * 12.0F + 0.5F);
        landscapeBannerView.setOutlineProvider(new RoundRectOutline.RoundRectOutlineProvider(radius));
        landscapeBannerView.setClipToOutline(true);
    }

    @Override
    public View bannerView() {
        return landscapeBannerView;
    }

    @Override
    public MediaPlayer.OnPreparedListener preparedListener(AdInfo info) {
        return new LandscapePreparedListener(this, info);
    }

    /** The end page has no banner over it. */
    @Override
    public void refreshBanners() {
        // After the countdown has finished the banner is hidden; before that its button is
        // refreshed and its avatar animation resumed. The parent's refresh runs in both cases.
        if (landscapeBannerView != null && rewardController != null && rewardController.countDownFinished) {
            landscapeBannerView.setVisibility(View.GONE);
        } else if (landscapeBannerView != null) {
            landscapeBannerView.refreshInteractionButton();
            if (landscapeBannerView.avatarSurfaceView != null) {
                landscapeBannerView.avatarSurfaceView.resume();
            }
        }
        super.refreshBanners();
    }

    @Override
    public boolean handleOverlayClick() {
        // Returns false and does nothing when the click is throttled, the screen is finishing or
        // destroyed, or there is no banner.
        if (!throttle.allow() || isFinishing() || isDestroyed() || landscapeBannerView == null) {
            return false;
        }
        clickedFromOverlay = true;
        landscapeBannerView.openAdClick(this, 0);
        // The click has already gone to the banner; the return value only tells the caller whether
        // a landing page should open.
        return AdInteractionUtils.shouldOpenLandingPage(this, downloadPresenter, adInfo);
    }

    @Override
    public void onPause() {
        if (landscapeBannerView != null) {
            if (landscapeBannerView.adTimer != null) {
                landscapeBannerView.adTimer.stop();
                landscapeBannerView.adTimer.release();
            }
            if (landscapeBannerView.avatarSurfaceView != null) {
                landscapeBannerView.avatarSurfaceView.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (landscapeBannerView != null) {
            if (landscapeBannerView.avatarSurfaceView != null) {
                landscapeBannerView.avatarSurfaceView.release();
            }
            // Takes the banner's listener out of the download controller's list, so the closed
            // screen gets no more download updates.
            if (landscapeBannerView.downloadController != null && landscapeBannerView.downloadStateListener != null) {
                landscapeBannerView.downloadController.views.remove(landscapeBannerView.downloadStateListener);
            }
        }
        super.onDestroy();
    }
}
