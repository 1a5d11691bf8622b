/*
 * Binds a feed ad to an inflated template layout. init must run after inflation: it looks up the
 * template's views, fills in the text and images, creates a download presenter for download ads,
 * and sets the button. refresh rebuilds the button text and progress bar from the presenter's
 * state. registerClickViews wires the media's chosen views to the ad's click handling and switches
 * video ads to the video container.
 */
package com.tapsdk.tapad.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.ActivityExclusions;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.FeedAd;
import com.tapsdk.tapad.FeedAdViewListener;
import com.tapsdk.tapad.ImageLoader;
import com.tapsdk.tapad.InteractionType;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.List;

/**
 * The express template of a feed ad, root of the tapad_feed_ad_view_* layouts: binds the ad's title, description,
 * score, icon and image (or video), and for a download ad shows the download's state in its button.
 */
public class TapFeedAdView extends LinearLayout {

    /**
     * Typed as TapFeedAd, but refresh and registerClickViews cast it to FeedAd.
     */
    public TapFeedAd feedAd;
    /**
     * Set only for app-download ads; null makes refresh use the ad's own button text.
     */
    public DownloadPresenter interactionHandler;
    public ProgressBar progressBar;
    private TextView btnInteraction;
    private ImageView adImageView;
    private ViewGroup adVideoView;
    /**
     * Recorded here and applied only when a video view is added to the container.
     */
    private int volumeImageVisibility = View.VISIBLE;

    public TapFeedAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(FeedAd ad, FeedOption feedOption, TapFeedAd.ExpressRenderListener renderListener,
            TapFeedAd.VideoAdListener videoAdListener) {
        feedAd = ad;
        AdInfo adInfo = ad.adInfo;
        // Views the chosen layout lacks come back null; setText and the icon branch allow for
        // that.
        progressBar = findViewById(R.id.tapad_feed_progress);
        btnInteraction = findViewById(R.id.tapad_feed_interaction);
        adImageView = findViewById(R.id.tapad_feed_image);
        adVideoView = findViewById(R.id.tapad_feed_video_container);
        setText(R.id.tapad_feed_title, ad.getTitle());
        setText(R.id.tapad_feed_description, ad.getDescription());
        // A score of zero or less shows an empty text, not "0".
        setText(R.id.tapad_feed_score, ad.getScore() > 0 ? String.valueOf(ad.getScore()) : "");
        ImageView icon = findViewById(R.id.tapad_feed_icon);
        if (icon != null) {
            ImageLoader.loadImage(icon, ad.getIconUrl());
        }
        // Only the first image is shown.
        if (!ad.getImageInfoList().isEmpty()) {
            ImageLoader.loadImage(adImageView, ad.getImageInfoList().get(0).imageUrl);
        }
        // Without a video option, the ad keeps whatever video option it already had.
        if (feedOption != null && feedOption.videoOption != null) {
            ad.setVideoOption(feedOption.videoOption);
        }
        if (ad.getInteractionType() == InteractionType.InteractionType_appDownload.getNumber()) {
            interactionHandler = new DownloadPresenter(getContext(), new FeedAdViewListener(this), adInfo,
                    AdType.NativeFeedAd);
        }
        // Sets the button's first state, so it is correct before any download callback arrives.
        refresh();
    }

    /**
     * The template's views that click through the ad as its creative (the media's registration of the rendered view
     * is the ad's one registration); a video ad shows its video container, where the media puts the ad's view.
     */
    public void registerClickViews(List<View> views) {
        FeedAd ad = (FeedAd) feedAd;
        for (View view : views) {
            // Each click passes this view's activity, the "creative_view" label and the ad's
            // listener, so every registered view counts as a click on the creative.
            view.setOnClickListener(v -> ad.handleAdClick(ActivityExclusions.getActivity(getContext()), "creative_view",
                    ad.interactionListener, v));
        }
        if (ad.getImageMode() == 2) {
            adImageView.setVisibility(View.GONE);
            // The image and the video container swap visibility only for image mode 2.
            adVideoView.setVisibility(View.VISIBLE);
            // the ad's video view, once the media puts it here, shows the volume button as the template's style says
            adVideoView.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Other children are left as they are; the stored visibility is read when the
                    // child is added.
                    if (child instanceof FeedAdVideoView) {
                        ((FeedAdVideoView) child).setVolumeVisible(volumeImageVisibility == View.VISIBLE);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }
    }

    /** The button's text from the ad, or from the download's state for a download ad. */
    public void refresh() {
        // Does nothing if init has not found the button yet.
        if (btnInteraction == null) {
            return;
        }
        AdInfo adInfo = ((FeedAd) feedAd).adInfo;
        String text = adInfo.btnName.isEmpty() ? "查看详情" : adInfo.btnName;
        int progressVisibility = View.GONE;
        if (interactionHandler != null) {
            int progress = interactionHandler.getDownloadProgress();
            // An installed app forces case 0 whatever the download status is. For example, status
            // 2 with progress 40 shows the text with " 40%" and shows the bar.
            switch (interactionHandler.isInstalled() ? 0 : interactionHandler.getDownloadStatus()) {
                case 0:
                    text = "打开";
                    break;
                case 2:
                    text = "下载中 " + progress + "%";
                    progressVisibility = View.VISIBLE;
                    break;
                case 3:
                    text = "继续下载";
                    progressVisibility = View.VISIBLE;
                    break;
                case 4:
                    text = "安装";
                    break;
                case 5:
                    text = "重新下载";
                    break;
                default:
                    text = "立即下载";
                    break;
            }
            if (progressBar != null) {
                // Progress is set whenever a presenter exists, even when the bar stays hidden.
                progressBar.setProgress(progress);
            }
        }
        btnInteraction.setText(text);
        if (progressBar != null) {
            // With no presenter, the bar is always hidden.
            progressBar.setVisibility(progressVisibility);
        }
    }

    public View getBtnInteraction() {
        return btnInteraction;
    }

    public View getProgressBar() {
        return progressBar;
    }

    public View getAdImageView() {
        return adImageView;
    }

    public View getAdVideoView() {
        return adVideoView;
    }

    public void setVolumeImageVisible(int visibility) {
        // Affects only video views added after this call; one already in the container keeps its
        // setting.
        volumeImageVisibility = visibility;
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }
}
