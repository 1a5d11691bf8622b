/*
 * Builds and drives the landscape splash ad on a RelativeLayout root. inflateViews creates the
 * view stack: full-screen image, video with its cover, a bottom strip for the app card, an
 * optional overlay, the skip bar and the logo. prepareView hands the video views to a
 * VideoPlayerState, and onContentReady sets up the countdown and host logo. onAdRendered starts
 * the countdown, binds clicks and loads the images, and onLayoutChanged refits the video and cover
 * to a reported video size. The later callbacks read the fields that inflateViews sets.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.internal.ui.views.shake.ShakeMotionView;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

public final class LandscapeSplashManager extends BaseSplashView {

    /**
     * Vertical strip pinned to the bottom of the root. It holds the app card and shake view, plus
     * the footer for download ads. onAdRendered sets its final clickability.
     */
    public LinearLayout bottomContainer;
    /**
     * Cover image drawn over the video. prepareView passes it to VideoPlayerState, and
     * onLayoutChanged keeps it the same size as the video.
     */
    public ImageView backgroundImage;
    /**
     * Hidden at first. inflateViews sizes it to 16:9 when the ad has video, and onLayoutChanged
     * refits it to the reported size.
     */
    public VideoSurfaceView videoView;
    public SkipView skipView;
    public LogoView logoView;

    public LandscapeSplashManager(Context context, AdInfo adInfo, TapSplashAd.AdInteractionListener listener) {
        super(context, adInfo, listener);
    }

    @Override
    public final String getSplashType() {
        return "landscape";
    }

    @Override
    public final SkipView getSkipView() { return skipView; }

    @Override
    public final ShakeMotionView getShakeView() { return shakeView; }

    @Override
    public final void onAdRendered() {
        startCountdown();
        // getSkipButton returns null when no skip bar exists. Clicks bound here reach this view
        // through SplashClickHandler.
        AdClickBinder.bindClickListeners(this.getSkipButton(), this.getBottomContainer(),
                this.adInfo,
                this.getSplashType(),
                new SplashClickHandler(this));

        // Load the icon image from CompassHolder
        if (adInfo != null && iconView != null) {
            // When the shared assets are missing, the URL is empty and the length check below
            // skips the load.
            String iconImageUrl = CompassHolder.InstanceHolder.INSTANCE.assets != null ?
                    CompassHolder.InstanceHolder.INSTANCE.assets.splash.iconImage.imageUrl : "";

            if (iconImageUrl != null && iconImageUrl.length() > 0) {
                ImageLoader.loadImage(iconView, iconImageUrl);
            }
        }

        // Load material background image as blur effect
        if (iconView != null && adInfo != null) {
            // Both this load and the icon load above target iconView, the full-screen image made
            // in inflateViews. This request is issued second.
            String imageUrl = null;

            // Try to get video cover image first
            if (adInfo.materialInfo != null && adInfo.materialInfo.videoInfoList != null && !adInfo.materialInfo.videoInfoList.isEmpty() && adInfo.materialInfo.videoInfoList.get(0) != null) {
                ImageInfo coverImage = adInfo.materialInfo.videoInfoList.get(0).coverImage;
                if (coverImage != null) {
                    imageUrl = coverImage.imageUrl;
                }
            }

            // Fallback to first normal image if no video cover
            if (imageUrl == null && adInfo.materialInfo != null && adInfo.materialInfo.imageInfoList != null && !adInfo.materialInfo.imageInfoList.isEmpty()) {
                ImageInfo firstImage = adInfo.materialInfo.imageInfoList.get(0);
                imageUrl = firstImage.imageUrl;
            }

            // Load the material background image with blur effect
            if (imageUrl != null && imageUrl.length() > 0) {
                // Blur is applied only to material images. The default background and the black
                // fallback are used without it.
                ImageLoader.loadImage(iconView, imageUrl, new BlurTransformation(20, 1, context));
            } else {
                // Fallback to default background from CompassHolder if no material image
                try {
                    // Any exception from reading the default background URL or starting its load
                    // is logged, and the view falls back to black.
                    if (iconView != null) {
                        // Get the default background from CompassHolder
                        String defaultImageUrl = CompassHolder.InstanceHolder.INSTANCE.assets != null ?
                                CompassHolder.InstanceHolder.INSTANCE.assets.splash.defaultBackground.imageUrl : "";

                        if (defaultImageUrl != null && defaultImageUrl.length() > 0) {
                            ImageLoader.loadImage(iconView, defaultImageUrl);
                        } else {
                            // Final fallback to solid color if no default available
                            iconView.setBackgroundColor(Color.BLACK);
                        }
                    }
                } catch (Exception e) {
                    TapADLogger.e("LandscapeSplashManager: Error setting up default background", e);
                    // Ultimate fallback to solid color
                    if (iconView != null) {
                        iconView.setBackgroundColor(Color.BLACK);
                    }
                }
            }
        }

        // Enable/disable container based on interaction info
        LinearLayout container = this.getBottomContainer();
        if (container != null && adInfo != null) {
            // The container's clickable and enabled state follow InteractionChecker for this ad,
            // replacing the setClickable(true) from inflateViews.
            boolean shouldEnable = InteractionChecker.isComponentClickable(adInfo.btnInteractionInfo);
            container.setClickable(shouldEnable);
            container.setEnabled(shouldEnable);
        }

        // Show the video cover image while playback has not finished
        if (materialViewHolder != null && !materialViewHolder.finished.get()) {
            // The cover is made visible while the player has not reported playback finished. Once
            // finished is set, this step leaves the cover as it is.
            ImageView coverImage = materialViewHolder.coverImage;
            if (coverImage != null) {
                coverImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void prepareView() {
        // Returns when a VideoPlayerState already exists, so repeated calls do not build a second
        // player or reload the material.
        if (materialViewHolder != null) {
            return;
        }
        // The player takes the cover and video views created in inflateViews. Material is loaded
        // only when an ad is present.
        this.materialViewHolder = new VideoPlayerState(this.backgroundImage, this.videoView);
        this.materialViewHolder.listener = new SplashVideoListener(this);
        if (this.adInfo != null) {
            this.loadMaterial();
        }
    }

    @Override
    public final void onLayoutChanged(int width, int height) {
        // Non-positive sizes are ignored, which also keeps the ratio below from dividing by zero.
        if (width <= 0 || height <= 0 || this.videoView == null || this.backgroundImage == null) {
            return;
        }
        int containerWidth = this.rootLayout != null ? this.rootLayout.getWidth() : 0;
        int containerHeight = this.rootLayout != null ? this.rootLayout.getHeight() : 0;
        // Before the root is laid out its size is zero, so the display size is used instead.
        if (containerWidth <= 0 || containerHeight <= 0) {
            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            containerWidth = metrics.widthPixels;
            containerHeight = metrics.heightPixels;
        }

        // Fit by width first
        float videoAspectRatio = (float) width / height;
        // Example: a 1920x1080 container with a 1440x1080 video gives a ratio of 1.333, width 1920
        // and height 1440. That height exceeds 1080, so height becomes 1080 and width round(1080 *
        // 1.333) = 1440, centered with bars on both sides.
        int finalWidth = containerWidth;
        int finalHeight = Math.round(finalWidth / videoAspectRatio);

        if (finalHeight > containerHeight) {
            // If height exceeds screen, fit by height instead
            finalHeight = containerHeight;
            finalWidth = Math.round(finalHeight * videoAspectRatio);
        }

        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
        videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.videoView.setLayoutParams(videoViewParams);

        // The cover gets the same size and centering as the video so it lines up exactly over it.
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
        backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.backgroundImage.setLayoutParams(backgroundParams);

        this.rootLayout.requestLayout();
    }

    @Override
    public final void inflateViews() {
        Context context = this.context;
        RelativeLayout rootLayout = this.rootLayout;
        // Black shows wherever the centered video leaves bars.
        rootLayout.setBackgroundColor(Color.BLACK);

        // 1. Full-screen background image
        this.iconView = new ImageView(context);
        this.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children of the RelativeLayout draw in the order they are added. This image is therefore
        // the bottom layer, and each later view sits above it.
        rootLayout.addView(this.iconView, ActivityTracker.fullScreenParams());

        // 2. Video View
        this.videoView = new VideoSurfaceView(context);
        this.videoView.setVisibility(View.GONE); // Hide initially

        // 3. Video cover image view
        this.backgroundImage = new ImageView(context);
        this.backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Handle layout differently based on whether we have video to ensure aspect ratio
        boolean hasVideo = adInfo != null && adInfo.materialInfo != null && adInfo.materialInfo.videoInfoList != null && !adInfo.materialInfo.videoInfoList.isEmpty() && adInfo.materialInfo.videoInfoList.get(0) != null;
        if (hasVideo) {
            VideoInfo videoInfo = adInfo.materialInfo.videoInfoList.get(0);

            // 16:9 video size limited by both screen width and screen height
            int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
            // The video gets the largest 16:9 box that fits the screen. A 2400x1080 screen gives
            // min(2400, 1920) = 1920 by 1080, and a 1920x1200 screen gives min(1920, 2133) = 1920
            // by 1080.
            int videoWidth = Math.min(screenWidth, Math.round(screenHeight * 16f / 9f));
            int videoHeight = Math.round(videoWidth * 9f / 16f);

            // Layout params for video view
            RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Layout params for cover image (same size as video)
            RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Add views in order: video first, then the cover image on top
            rootLayout.addView(this.videoView, videoViewParams);
            rootLayout.addView(this.backgroundImage, backgroundParams);

            // Set video dimensions from VideoInfo
            this.videoView.setVideoSize(videoInfo.coverImage.width, videoInfo.coverImage.height);
        } else {
            // No video - just add views with default full-screen layout
            RelativeLayout.LayoutParams videoViewParams = ActivityTracker.fullScreenParams();
            videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(this.videoView, videoViewParams);
            rootLayout.addView(this.backgroundImage, ActivityTracker.fullScreenParams());
        }

        // 3.5. Bottom container for logo and download button - MUST be added before skip button and logo
        this.bottomContainer = new LinearLayout(context);
        this.bottomContainer.setOrientation(LinearLayout.VERTICAL);
        this.bottomContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clickable from the start, so the strip takes taps before onAdRendered sets the final
        // value from the interaction info.
        this.bottomContainer.setClickable(true);
        bottomContainer.setPadding(0, DisplayUtils.dpToPx(12f), 0, 0);
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(this.bottomContainer, bottomLayoutParams);

        // 4. Lottie Overlay (if configured) - BETWEEN CONTENT AND BUTTONS
        if (this.adInfo.getLottieOverlayJson() != null) {
            this.overlayContainer = new FrameLayout(context);
            RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            rootLayout.addView(this.overlayContainer, overlayParams);
        }

        // 5. Skip Button (top-right) - ADDED BEFORE LOGO
        this.skipView = new SkipView(context);
        // Replace the ad tag shown inside the skip bar
        if (this.skipView.adLabel != null) {
            // The label created with the skip bar is removed before the new one is added, so the
            // bar keeps a single label.
            this.skipView.removeView(this.skipView.adLabel);
        }
        AdLabelFactory.Options tagOptions = new AdLabelFactory.Options();
        tagOptions.position = 0;
        tagOptions.withIcon = false;
        // If the factory returns null, the bar is left with no label.
        this.skipView.adLabel = AdLabelFactory.create(this.skipView.getContext(), this.adInfo, tagOptions);
        if (this.skipView.adLabel != null) {
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tagParams.leftMargin = DisplayUtils.dpToPx(8f);
            this.skipView.adLabel.setLayoutParams(tagParams);
            // Index 0 places the label before the bar's other children.
            this.skipView.addView(this.skipView.adLabel, 0);
            this.skipView.adLabel.setVisibility(View.VISIBLE);
        }
        // Skip taps go to onSkipClicked, which forwards them to the click handler with the
        // landscape tag.
        this.skipView.setOnSkipClickListener(() -> onSkipClicked());
        RelativeLayout.LayoutParams skipLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipLayoutParams.topMargin = DisplayUtils.dpToPx(14);
        skipLayoutParams.rightMargin = DisplayUtils.dpToPx(16);
        rootLayout.addView(this.skipView, skipLayoutParams);

        // 6. Logo view (top-left) - ADDED AFTER SKIP BUTTON
        this.logoView = new LogoView(context);
        // The logo has a fixed 80x32 dp size and the same 14 dp top margin as the skip bar in the
        // opposite corner.
        int logoWidth = DisplayUtils.dpToPx(80);
        int logoHeight = DisplayUtils.dpToPx(32);
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
        logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        logoLayoutParams.topMargin = DisplayUtils.dpToPx(14);
        logoLayoutParams.leftMargin = DisplayUtils.dpToPx(16);
        rootLayout.addView(this.logoView, logoLayoutParams);

        // 7. App info card view
        AppInfoCard.Builder builder = new AppInfoCard.Builder(this.context, this.adInfo);
        // The card is built from the ad and placed in the bottom strip below, not on the root.
        this.appInfoCardView = new AppInfoCard(builder).build();

        // 7.5. Shake View - for shake interactions
        this.shakeView = new ShakeMotionView(this.context);
        this.shakeView.setVisibility(View.GONE);

        // 8. Add AppInfoCardView and ShakeView to the bottom container

        // Create a container for AppInfoCardView and ShakeView with consistent margins
        android.widget.FrameLayout rightContainer = new android.widget.FrameLayout(this.context);
        // The card and the shake view share one FrameLayout, so they occupy the same row and are
        // kept apart only by gravity and margins.
        LinearLayout.LayoutParams rightContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rightContainerParams.bottomMargin = DisplayUtils.dpToPx(20);
        this.bottomContainer.addView(rightContainer, rightContainerParams);

        // Add AppInfoCardView to right side with fixed width
        int cardViewWidth = DisplayUtils.dpToPx(240);
        android.widget.FrameLayout.LayoutParams cardParams = new android.widget.FrameLayout.LayoutParams(
                cardViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        cardParams.rightMargin = DisplayUtils.dpToPx(24); // RIGHT: 24dp from container edge
        // The card sits bottom-right at a fixed 240 dp width.
        rightContainer.addView(this.appInfoCardView, cardParams);

        // Shake view sits bottom-left on screens shorter than 812dp, otherwise bottom-center
        boolean useLeftGravity = DisplayUtils.screenHeight < DisplayUtils.dpToPx(812);

        int shakeGravity = useLeftGravity ? (Gravity.LEFT | Gravity.BOTTOM) : (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        android.widget.FrameLayout.LayoutParams shakeParams = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, shakeGravity);

        if (useLeftGravity) {
            // LEFT: 24dp from container edge
            shakeParams.leftMargin = DisplayUtils.dpToPx(24);
        }

        // Added after the card, so where the two overlap the shake view draws on top.
        rightContainer.addView(this.shakeView, shakeParams);

        // 9. Add AdFooter footer for download interactions (if applicable)
        boolean isDownloadInteraction = AdInteractionUtils.isDownloadInteraction(this.adInfo);
        if (isDownloadInteraction) {
            AdFooter.Config footerConfig = new AdFooter.Config();
            // The footer is built disabled and set to GONE, so it takes no space in the strip
            // until something shows it.
            footerConfig.enabled = false;
            this.footer = new AdFooter(this.context, footerConfig, this.adInfo);
            this.footer.view.setVisibility(View.GONE);

            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            this.bottomContainer.addView(this.footer.view, footerParams);
        }
    }

    @Override
    public final void onContentReady() {
        // initCountdown runs before the logo setup, so a logo failure caught below cannot skip it.
        initCountdown();
        // Use the host app logo configured in TapAdConfig
        if (this.logoView != null) {
            try {
                TapAdConfig config = TapAdManager.Holder.INSTANCE.tapAdConfig;
                // A recycled bitmap cannot be drawn, so it is skipped and the logo view keeps
                // whatever it already shows.
                if (config != null && config.splashLogoBitmap != null && !config.splashLogoBitmap.isRecycled()) {
                    this.logoView.setLogoBitmap(config.splashLogoBitmap);
                }
            } catch (Exception e) {
                TapADLogger.e("LandscapeSplashManager: Failed to configure host logo", e);
            }
        }
    }

    public final LinearLayout getBottomContainer() {
        return this.bottomContainer;
    }

    public final View getSkipButton() {
        // Returns null when the skip bar has not been built.
        return this.skipView != null ? this.skipView.getSkipButton() : null;
    }

    private void onSkipClicked() {
        // With no click handler set, a skip tap does nothing.
        if (this.clickHandler != null) {
            this.clickHandler.handleButtonClick(this.adInfo, "landscape");
        }
    }

}
