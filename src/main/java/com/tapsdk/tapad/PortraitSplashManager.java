/*
 * Builds and runs the portrait splash screen on top of BaseSplashView. inflateViews stacks a black
 * root frame, a full-screen background image and a content layer holding the video, its cover
 * image, skip and logo views, and a bottom strip with shake view, app info card and optional
 * download footer. prepareView creates one VideoPlayerState over the cover and video views and
 * loads the material; when the player reports a positive video size, that state calls
 * onLayoutChanged to resize both views. A first video wider than tall gets an inset, rounded box
 * near the top over its blurred cover; any other is full width and centered.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.internal.ui.views.shake.ShakeMotionView;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

/**
 * Splash ad manager for portrait (vertical) ads. Handles rendering, video playback,
 * and interaction for portrait splash ads.
 */
public final class PortraitSplashManager extends BaseSplashView {
    /**
     * Created in inflateViews, so this and the other view fields below are null until that method
     * runs; onLayoutChanged checks videoView and imageView before using them.
     */
    public VideoSurfaceView videoView;
    public LinearLayout bottomLayout;
    public SkipView skipView;
    public LogoView logoView;
    /**
     * Cover image drawn above the video; prepareView hands it to VideoPlayerState as coverImage,
     * which fades it out once playback starts and hides it when hideCover finds the player
     * playing.
     */
    public ImageView imageView;
    public FrameLayout rootFrame; // Black root frame holding the background and content layers

    public PortraitSplashManager(Context context, AdInfo adInfo, TapSplashAd.AdInteractionListener listener) {
        super(context, adInfo, listener);
    }

    @Override
    public final void inflateViews() {
        // Root frame
        FrameLayout root = new FrameLayout(context);
        // Black shows wherever the background image draws nothing, for example before an image has
        // loaded into it.
        root.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        );
        rootLayout.addView(root, rootLp);

        // Background image view
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Added first, so it lies under the content layer; onAdRendered loads either the default
        // background or the blurred video cover into it.
        root.addView(iconView, iconLp);

        // Content layer for portrait content
        RelativeLayout contentLayout = new RelativeLayout(context);
        FrameLayout.LayoutParams portraitRootLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The content layer covers the whole frame, and children added to it later draw above
        // earlier ones, so the cover image hides the video and the skip and logo views sit above
        // the bottom strip and any overlay.
        root.addView(contentLayout, portraitRootLp);

        // Video view, hidden until playback
        videoView = new VideoSurfaceView(context);
        // Hidden at first while the cover image stands in for it.
        videoView.setVisibility(View.GONE);

        // Cover image view shown over the video
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Check whether the first video is landscape
        boolean landscapeVideo = false;
        // Landscape is judged from the first video's cover image size, because the real video size
        // only arrives later through onLayoutChanged; a missing list, video or cover keeps the
        // centered layout.
        if (adInfo != null && adInfo.materialInfo != null && adInfo.materialInfo.videoInfoList != null && !adInfo.materialInfo.videoInfoList.isEmpty()) {
            VideoInfo firstVideo = adInfo.materialInfo.videoInfoList.get(0);
            if (firstVideo != null && firstVideo.coverImage != null) {
                ImageInfo info = firstVideo.coverImage;
                landscapeVideo = info.width > info.height;
            }
        }

        if (landscapeVideo) {
            // Landscape video: fit the screen width minus margins, placed near the top
            VideoInfo firstVideo = adInfo.materialInfo.videoInfoList.get(0);
            // Example with a 1080-px-wide screen, a 24-px margin and a 1200x600 cover: the aspect
            // is 2.0, so the box is 1032 px wide and 516 px tall.
            int margin = DisplayUtils.dpToPx(8.0F);
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            float videoAspect = firstVideo.coverImage.width / (float) firstVideo.coverImage.height;
            int availableWidth = screenWidth - margin * 2;
            int videoWidth = availableWidth;
            int videoHeight = Math.round(videoWidth / videoAspect);
            // The top offset is 224/812 of the screen height, so a 1624-px-high screen gives 448
            // px; onLayoutChanged repeats the same formula, so both must change together.
            int topMargin = Math.round(context.getResources().getDisplayMetrics().heightPixels * 224.0F / 812.0F);

            RelativeLayout.LayoutParams videoLp = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            videoLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            videoLp.leftMargin = margin;
            videoLp.rightMargin = margin;
            videoLp.topMargin = topMargin;

            // Image view with same size and position as video view
            RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            imageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageLp.leftMargin = margin;
            imageLp.rightMargin = margin;
            imageLp.topMargin = topMargin;

            contentLayout.addView(videoView, videoLp);
            contentLayout.addView(imageView, imageLp);

            // Set video dimensions immediately
            videoView.setVideoSize(firstVideo.coverImage.width, firstVideo.coverImage.height);
            ViewLayoutHelper.applyRoundedCorners(videoView, 8f);
            ViewLayoutHelper.applyRoundedCorners(imageView, 8f);
        } else {
            // Otherwise: full width, centered
            RelativeLayout.LayoutParams videoLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Both views are full width with wrapped height and centered in the content layer;
            // onLayoutChanged applies the same params for any non-landscape video.
            videoLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentLayout.addView(videoView, videoLp);

            RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            imageLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentLayout.addView(imageView, imageLp);
        }

        // Bottom container for shake view, app info card and footer
        bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clickable from the start so taps land on the strip; onAdRendered later sets clickable
        // and enabled from the ad's button interaction settings.
        bottomLayout.setClickable(true);
        bottomLayout.setPadding(0, DisplayUtils.dpToPx(12.0F), 0, 0);

        RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        bottomLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Added before the overlay, skip and logo views, so all of those draw over it.
        contentLayout.addView(bottomLayout, bottomLp);

        // Create overlay view container for Lottie if enabled
        if (adInfo.getLottieOverlayJson() != null) {
            // Created only when the ad carries Lottie overlay JSON, otherwise overlayContainer is
            // not set here; it fills the content layer and is added after the bottom strip, so it
            // draws over video and strip but under skip and logo.
            overlayContainer = new FrameLayout(context);
            RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            );
            contentLayout.addView(overlayContainer, overlayLp);
        }

        // Skip button with the ad label placed before it
        skipView = new SkipView(context);
        // The label SkipView built for itself is removed and replaced by one from AdLabelFactory
        // without an icon.
        LinearLayout existingLabel = skipView.adLabel;
        if (existingLabel != null) {
            skipView.removeView(existingLabel);
        }
        AdLabelFactory.Options labelOptions = new AdLabelFactory.Options();
        labelOptions.position = 0;
        labelOptions.withIcon = false;
        // adLabel is reassigned even when the factory returns null, leaving the skip view without
        // a label; a non-null label is inserted at index 0, ahead of the skip view's other
        // children, with an 8 dp left margin.
        if ((skipView.adLabel = AdLabelFactory.create(skipView.getContext(), adInfo, labelOptions)) != null) {
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            labelLp.leftMargin = DisplayUtils.dpToPx(8.0F);
            skipView.adLabel.setLayoutParams(labelLp);
            skipView.addView(skipView.adLabel, 0);
            skipView.adLabel.setVisibility(View.VISIBLE);
        }
        // Skip taps go to reportOrientation, which forwards them to clickHandler as portrait;
        // onAdRendered additionally binds the skip button through AdClickBinder.
        skipView.setOnSkipClickListener(this::reportOrientation);

        RelativeLayout.LayoutParams skipLp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            DisplayUtils.dpToPx(32.0F)
        );
        skipLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The skip view is 32 dp tall and 44 dp from the top at the right edge; the logo uses the
        // same height and top offset on the left so the two line up.
        skipLp.topMargin = DisplayUtils.dpToPx(44.0F);
        contentLayout.addView(skipView, skipLp);

        // Logo view
        logoView = new LogoView(context);

        RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(
            DisplayUtils.dpToPx(80.0F),
            DisplayUtils.dpToPx(32.0F)
        );
        logoLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        logoLp.topMargin = DisplayUtils.dpToPx(44.0F);
        logoLp.leftMargin = DisplayUtils.dpToPx(16.0F);
        contentLayout.addView(logoView, logoLp);

        // Keep the root frame and build the app info card
        this.rootFrame = root;
        // rootFrame, kept just above, is the first size source in onLayoutChanged; the card built
        // here goes into the bottom strip below the shake view.
        appInfoCardView = new AppInfoCard(new AppInfoCard.Builder(context, adInfo)).build();

        // Shake view (uses shared ShakeMotionView)
        shakeView = new ShakeMotionView(context);
        // Hidden by default; as the first child of the bottom strip it sits above the card.
        shakeView.setVisibility(View.GONE);
        LinearLayout.LayoutParams shakeLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        shakeLp.bottomMargin = DisplayUtils.dpToPx(12.0F);
        bottomLayout.addView(shakeView, shakeLp);

        // App info card with a 60dp bottom margin
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardLp.leftMargin = DisplayUtils.dpToPx(24.0F);
        cardLp.rightMargin = DisplayUtils.dpToPx(24.0F);
        // The 60 dp bottom margin also separates the card from the footer, which is added after it
        // when present.
        cardLp.bottomMargin = DisplayUtils.dpToPx(60.0F);
        bottomLayout.addView(appInfoCardView, cardLp);

        // Footer container for download ads (conditionally create)
        if (AdInteractionUtils.isDownloadInteraction(adInfo)) {
            // Only download-interaction ads get a footer, created hidden; for other ads this
            // method leaves footerContainer unset.
            footerContainer = new FrameLayout(context);
            footerContainer.setVisibility(View.GONE);
            LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            bottomLayout.addView(footerContainer, footerLp);
        }
    }

    /**
     * Forwards a skip click to the click handler with the portrait splash type.
     */
    private void reportOrientation() {
        // Reads clickHandler once into a local so the null check and the call use the same
        // reference; nothing happens when no handler is set.
        ClickTracker handler = clickHandler;
        if (handler != null) {
            handler.handleButtonClick(adInfo, "portrait");
        }
    }

    /**
     * Creates the video state holder with its event listener and loads the ad material.
     */
    @Override
    public final void prepareView() {
        // Repeat calls return early, so the view gets one holder and at most one loadMaterial
        // call.
        if (materialViewHolder != null) return;
        materialViewHolder = new VideoPlayerState(imageView, videoView);
        // The listener is attached before loadMaterial so the holder already has it when loading
        // starts; VideoPlayerState casts it to SplashVideoListener to reach this splash view.
        materialViewHolder.listener = new SplashVideoListener(this);

        // With no ad info the holder still exists but no material is loaded.
        if (adInfo != null) {
            loadMaterial();
        }
    }

    /**
     * Adjusts video view container size based on actual video dimensions.
     * In portrait mode with landscape videos, shrink the visual container to fit video aspect ratio with margins.
     */
    @Override
    public final void onLayoutChanged(int videoWidth, int videoHeight) {
        // Called from VideoPlayerState when the player reports a video size; non-positive sizes
        // return early, which also keeps the aspect division below from dividing by zero.
        if (videoWidth <= 0 || videoHeight <= 0) return;
        if (videoView == null || imageView == null) return;

        // Get actual container dimensions (rootFrame may not be laid out yet; fallback to rootLayout)
        int cw = (rootFrame != null) ? rootFrame.getWidth() : 0;
        int ch = (rootFrame != null) ? rootFrame.getHeight() : 0;
        if (cw <= 0 || ch <= 0) {
            // Try parent layout
            if (rootLayout != null) {
                cw = rootLayout.getWidth();
                ch = rootLayout.getHeight();
            }
        }
        if (cw <= 0 || ch <= 0) {
            // Last resort: use screen dimensions
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            cw = dm.widthPixels;
            ch = dm.heightPixels;
        }
        // Unlike inflateViews, orientation here comes from the real video size, so a video whose
        // cover and frames disagree switches layout branch.
        boolean isLandscape = videoWidth > videoHeight;
        if (isLandscape) {
            // Landscape video: 左右留白 8dp，头部对齐
            int margin = DisplayUtils.dpToPx(8.0F);
            // Example: a 1080x2340 container with a 24-px margin and a 2000x1000 video gives
            // availableW 1032, aspect 2.0 and heightForWidth 516, so the box is 1032x516.
            int availableW = cw - margin * 2;
            int containerH = ch;
            // containerH ends up equal to ch whenever rootFrame has a height, because ch was
            // read from it first.
            if (rootFrame != null && rootFrame.getHeight() > 0) {
                containerH = rootFrame.getHeight();
            }

            // Size by width first within margins
            float aspect = videoWidth / (float) videoHeight;
            int heightForWidth = Math.round(availableW / aspect);
            int w, h;
            // Because aspect exceeds 1 here, heightForWidth is below availableW, so this height
            // cap is only reached when availableW is larger than containerH; the width is then
            // shrunk to keep the aspect.
            if (heightForWidth > containerH) {
                h = containerH;
                w = Math.round(h * aspect);
            } else {
                h = heightForWidth;
                w = availableW;
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            // Same top offset as inflateViews, 224/812 of the screen height, taken from the
            // display and not from the container.
            lp.topMargin = Math.round(context.getResources().getDisplayMetrics().heightPixels * 224.0F / 812.0F);

            // Same size for videoView
            videoView.setLayoutParams(lp);

            // Same layout for imageView
            RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(w, h);
            imageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageLp.leftMargin = margin;
            imageLp.rightMargin = margin;
            imageLp.topMargin = Math.round(context.getResources().getDisplayMetrics().heightPixels * 224.0F / 812.0F);
            
            imageView.setLayoutParams(imageLp);

            // 圆角 8dp（统一助手）
            try {
                ViewLayoutHelper.applyRoundedCorners(videoView, 8f);
                ViewLayoutHelper.applyRoundedCorners(imageView, 8f);
            } catch (Throwable ignored) {}
        } else {
            // Non-landscape: full width, centered
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Matches the non-landscape params from inflateViews, replacing any earlier landscape
            // sizing.
            vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(vlp);

            RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            ilp.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(ilp);

            // 清除圆角
            try {
                // Removes rounded-corner outlines that a landscape layout may have applied, so a
                // view switched to full width has square corners; failures are ignored as in the
                // landscape branch.
                new RoundRectOutline(0f, false).removeOutline(videoView);
                new RoundRectOutline(0f, false).removeOutline(imageView);
            } catch (Throwable ignored) {}
        }

        // Set the surface's video size and relayout
        videoView.setVideoSize(videoWidth, videoHeight);
        // Requests a layout pass from rootLayout so the whole splash tree is measured again with
        // the new sizes.
        rootLayout.requestLayout();
    }



    @Override
    public final SkipView getSkipView() {
        return skipView;
    }

    @Override
    public final String getSplashType() {
        // The same string is passed to clickHandler and AdClickBinder in this class and is used by
        // VideoPlayerState when reporting viewability.
        return "portrait";
    }

    @Override
    public final ShakeMotionView getShakeView() {
        return shakeView;
    }

    public final LinearLayout getBottomLayout() {
        return bottomLayout;
    }

    public final View getSkipButtonView() {
        // Returns null when inflateViews has not yet created skipView.
        return skipView != null ? skipView.getSkipButton() : null;
    }

    /**
     * Starts the countdown, binds the skip button and bottom strip to a SplashClickHandler, then
     * sets the background image, bottom-strip clickability and cover visibility.
     */
    @Override
    public final void onAdRendered() {
        // Start countdown timer
        startCountdown();

        // Bind click listeners to the skip button and bottom layout
        AdClickBinder.bindClickListeners(
            getSkipButtonView(),
            getBottomLayout(),
            adInfo,
            "portrait",
            new SplashClickHandler(this)
        );

        // Load background image from CompassHolder
        if (adInfo != null && iconView != null) {
            // The default background URL comes from the shared CompassHolder assets; with no
            // assets the URL is empty and nothing is loaded here.
            CompassHolder compassHolder = CompassHolder.InstanceHolder.INSTANCE;
            String backgroundImageUrl;
            if (compassHolder.assets != null) {
                backgroundImageUrl = compassHolder.assets.splash.defaultBackground.imageUrl;
            } else {
                backgroundImageUrl = "";
            }

            if (backgroundImageUrl != null && backgroundImageUrl.length() > 0) {
                ImageLoader.loadImage(iconView, backgroundImageUrl);
            }
        }

        // For a landscape video, set the blurred cover of the first video as background
        if (iconView != null && adInfo != null) {
            // Repeats the landscape test from inflateViews on the first video's cover image, so
            // the layout and the background choice agree.
            boolean hasLandscapeVideo = false;
            if (adInfo.materialInfo != null) {
                MaterialInfo matInfo = adInfo.materialInfo;
                if (matInfo.videoInfoList != null && !matInfo.videoInfoList.isEmpty()) {
                    VideoInfo v = matInfo.videoInfoList.get(0);
                    if (v != null && v.coverImage != null) {
                        ImageInfo vi = v.coverImage;
                        if (vi.width > vi.height) {
                            hasLandscapeVideo = true;
                        }
                    }
                }
            }
            // Landscape ads load the first video's cover, blurred, into iconView; this request is
            // issued after the default-background load above.
            if (hasLandscapeVideo) {
                MaterialInfo matInfo = adInfo.materialInfo;
                VideoInfo first = matInfo.videoInfoList.get(0);
                String url = first.coverImage.imageUrl;
                ImageLoader.loadImage(iconView, url, new BlurTransformation(20, 1, context));
            } else {
                // Otherwise use the background image from CompassHolder
                if (iconView != null) {
                    // This block catches exceptions from the asset lookup and falls back to a
                    // black background, as it also does when no URL is set.
                    try {
                        String backgroundImageUrl = "";
                        CompassHolder compassHolder = CompassHolder.InstanceHolder.INSTANCE;
                        if (compassHolder.assets != null) {
                            backgroundImageUrl = compassHolder.assets.splash.defaultBackground.imageUrl;
                        }

                        if (backgroundImageUrl != null && backgroundImageUrl.length() > 0) {
                            ImageLoader.loadImage(iconView, backgroundImageUrl);
                        } else {
                            iconView.setBackgroundColor(Color.BLACK);
                        }
                    } catch (Exception e) {
                        TapADLogger.e("PortraitSplashManager: Error setting up default background", e);
                        iconView.setBackgroundColor(Color.BLACK);
                    }
                }
            }
        }

        // Enable bottom area clickability based on config
        View bottomView = getBottomLayout();
        if (bottomView != null && adInfo != null) {
            // Clickability of the bottom strip follows the ad's button interaction info, replacing
            // the setClickable(true) from inflateViews; setEnabled is set to the same value.
            boolean clickable = InteractionChecker.isComponentClickable(adInfo.btnInteractionInfo);
            bottomView.setClickable(clickable);
            bottomView.setEnabled(clickable);
        }

        // Show the cover image until the video has finished
        VideoPlayerState holder = materialViewHolder;
        // finished is set by VideoPlayerState.onVideoPrepared once the media player is prepared,
        // and tryStartPlayback fades the cover only after that, so the cover is forced visible
        // only when rendering comes first.
        if (holder != null && !holder.finished.get()) {
            if (holder.coverImage != null) {
                holder.coverImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initialises the countdown and applies the host logo bitmap from TapAdConfig to logoView.
     */
    @Override
    public final void onContentReady() {
        initCountdown();
        // Add host logo if available
        if (logoView != null) {
            try {
                TapAdConfig cfg = TapAdManager.Holder.INSTANCE.tapAdConfig;
                // A recycled bitmap can no longer be drawn, so it is skipped and logoView keeps
                // its default; lookup errors are logged, not thrown.
                if (cfg != null && cfg.splashLogoBitmap != null && !cfg.splashLogoBitmap.isRecycled()) {
                    logoView.setLogoBitmap(cfg.splashLogoBitmap);
                }
            } catch (Exception e) {
                TapADLogger.e("PortraitSplashManager: Failed to configure host logo", e);
            }
        }
    }
}
