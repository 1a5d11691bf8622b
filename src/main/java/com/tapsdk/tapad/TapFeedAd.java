/*
 * Declares a feed ad's surface for the media: download control, video and volume control, ad
 * fields for custom layouts, win and loss notices, and two ways to show the ad, rendering it or
 * registering the media's own views. The nested listener types carry results back: interaction,
 * express render, video volume, compliance details, and passive show and click. The paired
 * overloads of registerViewForInteraction and render differ only by the leading Activity argument.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

/**
 * A loaded feed ad: the media either renders its express template ({@link #render}) or registers its own views
 * ({@link #registerViewForInteraction}).
 */
public interface TapFeedAd {

    void cancelDownload();

    void closeDownloadFloatingDialog();

    void closeVideoVolume();

    void confirmDownload();

    void dispose();

    AdClickPassiveListener getAdClickPassiveListener();

    View getAdView();

    /**
     * The APK size comes both as a display string and as a byte count.
     */
    String getApkSize();

    long getApkSizeBytes();

    ComplianceInfo getComplianceInfo();

    String getDescription();

    String getIconUrl();

    List<ImageInfo> getImageInfoList();

    int getImageMode();

    int getInteractionType();

    Map<String, Object> getMediaExtraInfo();

    long getPrice();

    float getScore();

    String getTitle();

    boolean isValid();

    void openVideoVolume();

    /**
     * Views are passed as five separate lists, with one interaction listener for the ad.
     */
    void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickableViews,
            List<View> creativeViews, List<View> descriptionViews, List<View> sourceViews, List<View> downloadViews,
            AdInteractionListener listener);

    void registerViewForInteraction(ViewGroup container, List<View> clickableViews, List<View> creativeViews,
            List<View> descriptionViews, List<View> sourceViews, List<View> downloadViews,
            AdInteractionListener listener);

    /**
     * The result type, ExpressRenderListener, offers the view on success and the view, ad, code
     * and message on failure.
     */
    void render(Activity activity, FeedOption feedOption);

    void render(FeedOption feedOption);

    /**
     * Loss and win notices each take a free-form map of extra values.
     */
    void sendLossNotification(Map<String, Object> loseExt);

    void sendWinNotification(Map<String, Object> winExt);

    void setDownloadListener(TapAppDownloadListener downloadListener);

    void setExpressRenderListener(ExpressRenderListener listener);

    void setIsSelfDoubleWindow(boolean selfDoubleWindow);

    void setVideoAdListener(VideoAdListener videoAdListener);

    void setVideoOption(VideoOption videoOption);

    void setVideoPlaySelfController(boolean selfController);

    void setVolumeVisible(boolean visible);

    void startVideoPlay();

    void stopVideoPlay();

    /**
     * onAdValidView and onDownloadWindowConfirm get only the ad; the two click callbacks also get
     * the view.
     */
    interface AdInteractionListener {

        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);

        void onAdValidView(TapFeedAd ad);

        void onDownloadWindowConfirm(TapFeedAd ad);
    }

    interface ExpressRenderListener {

        void onRenderSuccess(View view);

        void onRenderFail(View view, TapFeedAd ad, int code, String message);
    }

    interface VideoAdListener {

        void onVideoVolumeOpen(TapFeedAd ad);

        void onVideoVolumeClose(TapFeedAd ad);
    }

    /** The advertised app's compliance details, shown by the media next to a download ad. */
    interface ComplianceInfo {

        String getAdLogIconUrl();

        String getAppName();

        String getAppVersion();

        String getDeveloperName();

        String getFunctionDescUrl();

        String getPermissionUrl();

        String getPrivacyUrl();
    }

    /** Show and click pushed by the media instead of taken from touches. */
    interface AdClickPassiveListener {

        void adPassiveShow();

        void adCreativePassiveClick();
    }
}
