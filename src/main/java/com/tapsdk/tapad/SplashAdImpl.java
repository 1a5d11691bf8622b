/*
 * Adapts one loaded splash AdInfo to TapSplashAd: it builds a landscape or portrait splash layout
 * on demand, keeps the latest one in splashView, and detaches it from its parent on replacement or
 * destroyView. Bidding win and loss reports go to the owning load task's manager, and price,
 * expiry and extra info come straight from the AdInfo. The interaction listener is passed in when
 * a layout is built, so it must be set before show or getSplashView to reach that layout.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

public final class SplashAdImpl implements TapSplashAd {

    public final AdManagerImpl.SplashAdLoadTask owner;
    public final AdInfo adInfo;

    public View splashView;
    public TapSplashAd.AdInteractionListener interactionListener;

    public SplashAdImpl(AdManagerImpl.SplashAdLoadTask owner, AdInfo adInfo) {
        this.owner = owner;
        this.adInfo = adInfo;
    }

    @Override
    public void dispose() {
        // Failures while detaching are swallowed so the listener is still cleared.
        try {
            destroyView();
        } catch (Throwable t) {
            // do nothing
        }
        interactionListener = null;
    }

    @Override
    public void destroyView() {
        if (splashView != null && splashView.getParent() != null) {
            ViewGroup parent = (ViewGroup) splashView.getParent();
            parent.removeView(splashView);
        }
        // Dropped even when it had no parent, so the next show or getSplashView starts from
        // nothing.
        splashView = null;
    }

    @Override
    public void show(ViewGroup container) {
        // When AdValidator refuses, nothing changes: no view is built and the old one stays
        // attached.
        if (!AdValidator.isShowAllowed(AdType.SplashAd, adInfo.trackId)) {
            return;
        }

        if (splashView != null) {
            ViewGroup parent = (ViewGroup) splashView.getParent();
            if (parent != null) {
                parent.removeView(splashView);
            }
        }

        // renderType 1 selects the landscape layout; any other value, including 0, gives portrait.
        splashView = adInfo.renderStyles.renderType == 1
                ? new LandscapeSplashManager(container.getContext(), adInfo, interactionListener).rootLayout
                : new PortraitSplashManager(container.getContext(), adInfo, interactionListener).rootLayout;

        container.addView(splashView);
    }

    @Override
    public View getSplashView(Activity activity) {
        // Every call builds a new view and replaces splashView; the earlier one is detached first,
        // as no reference to it is kept.
        destroyView();
        splashView = adInfo.renderStyles.renderType == 1
                ? new LandscapeSplashManager(activity, adInfo, interactionListener).rootLayout
                : new PortraitSplashManager(activity, adInfo, interactionListener).rootLayout;
        return splashView;
    }

    @Override
    public void show(Activity activity) {

        if (!AdValidator.isShowAllowed(AdType.SplashAd, adInfo.trackId)) {
            return;
        }

        // Goes through getSplashView, which detaches and replaces any earlier view before this one
        // is added.
        View splashView = getSplashView(activity);

        // android.R.id.content is the frame holding the activity's content, so the splash is added
        // as its last child, on top of it.
        FrameLayout contentFrameLayout = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentFrameLayout.addView(splashView);
    }

    @Override
    public void sendWinNotification(Map<String, Object> customRequestParamHash) {
        owner.manager.reportBiddingResult(AdType.SplashAd, true, adInfo, customRequestParamHash);
    }

    @Override
    public void sendLossNotification(Map<String, Object> customRequestParamHash) {
        owner.manager.reportBiddingResult(AdType.SplashAd, false, adInfo, customRequestParamHash);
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
    public long getExpirationTimestamp() {
        return adInfo.expireTime;
    }

    @Override
    public boolean isValid() {
        // expireTime is multiplied by 1000 before comparing with currentTimeMillis, so it is
        // treated as seconds; e.g. 1000 stays valid while the clock is below 1000000.
        return adInfo.expireTime * 1000L > DisplayUtils.currentTimeMillis();
    }


    @Override
    public void setSplashInteractionListener(TapSplashAd.AdInteractionListener listener) {
        interactionListener = listener;
    }
}
