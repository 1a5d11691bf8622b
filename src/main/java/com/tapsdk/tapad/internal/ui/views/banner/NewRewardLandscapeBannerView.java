/*
 * A reward-ad banner view that fills one of two inflated layouts with an ad's title, description,
 * avatar, score or highlight tags, ad logo and app footer links, and drives a single action
 * button. bindAd stores the ad, activity and download presenter, fills the views, wires click
 * listeners and registers a download-state listener. refreshInteractionButton then derives the
 * button label, its visibility, the avatar progress and the shake decoration from the install
 * check and the presenter's download status, and it runs again whenever the window becomes
 * visible. Button, body and avatar taps that are not absorbed by a reward popup, a pause/resume
 * toggle or an ignored body tap end in openAdClick. openAdClick flags the hosting stub activity,
 * delegates to AdInteractionUtils, reports an activation event and stops the inherited ad timer.
 * Detaching sends DestroyEvent to the presenter and releases that timer.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.ActivationEvent;
import com.tapsdk.tapad.AdActionLauncher;
import com.tapsdk.tapad.AdClickHandler;
import com.tapsdk.tapad.AdInteractionUtils;
import com.tapsdk.tapad.DownloadedApkChecker;
import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.AppInstallUtils;
import com.tapsdk.tapad.AvatarLoadListener;
import com.tapsdk.tapad.ByteSizeChecker;
import com.tapsdk.tapad.CenteredImageSpan;
import com.tapsdk.tapad.DestroyEvent;
import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.DownloadStateListener;
import com.tapsdk.tapad.InteractionChecker;
import com.tapsdk.tapad.RewardPopupInfo;
import com.tapsdk.tapad.ShortcutAction;
import com.tapsdk.tapad.internal.ui.views.NewRewardTagView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TagDetail;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Uses shakeEnabled, eventListener, adTimer, initShake and showShakeIcon from BaseBannerView. The
 * public view fields are filled once by initLayout, and the state fields are filled by bindAd.
 */
public class NewRewardLandscapeBannerView extends BaseBannerView {

    // ========================================================================
    // Constants
    // ========================================================================

    public static final int DEFAULT_UI_STYLE = 0;

    // ========================================================================
    // Views
    // ========================================================================

    /** Main action button (download / install / open). */
    public TextView interactionText;
    /**
     * Container of the action button. It is hidden together with interactionText in download state
     * 2 and shown by every other branch that sets the button's visibility.
     */
    public FrameLayout interactionFrameLayout;

    /** Hint text for the action button. */
    public TextView interactionHintText;

    /** Avatar surface that also shows the download progress. */
    public AvatarSurfaceView avatarSurfaceView;
    /**
     * Spacer under the hint. In style 0 it is hidden whenever the hint is hidden, either for a
     * type-1 interaction or when shake is on but no shake hint text could be built.
     */
    public FrameLayout bottomPlaceholderFrameLayout;

    // -- Score (shown when no highlight tags) --
    public LinearLayout scoreLayout;
    /**
     * Receives the score formatted with one decimal place.
     */
    public TextView scoreText;
    /**
     * The five stars are filled from left to right using the star count computed in bindAd.
     */
    public ImageView scoreStar1ImageView;
    public ImageView scoreStar2ImageView;
    public ImageView scoreStar3ImageView;
    public ImageView scoreStar4ImageView;
    public ImageView scoreStar5ImageView;

    /**
     * Shown instead of the score row when the ad has at least one highlight tag.
     */
    public NewRewardTagView tagView;

    // -- Ad-label / logo --
    public TextView logoText;
    public ImageView logoImage;
    /**
     * Ad body area. It is clickable only when bindAd attaches onBodyClick to it.
     */
    public LinearLayout adsMasterLayout;

    // -- Footer links --
    public RelativeLayout bannerFooterLayout;
    /**
     * The footer texts are null-checked before use in bindAd, so a layout that lacks some of them
     * still binds.
     */
    public TextView privacyText;
    public TextView permissionText;
    public TextView describeText;
    public TextView privacyVersionText;
    public TextView supplierText;

    // ========================================================================
    // State
    // ========================================================================

    public volatile boolean clickPending = false;

    /**
     * Created only while this field is null and then added to the presenter's views list. Once
     * set, later binds do not create another listener.
     */
    public DownloadStateListener downloadStateListener;
    /**
     * Presenter passed to bindAd and read for download status, progress and events. While it is
     * null, refreshInteractionButton returns early and the avatar pause toggle never runs.
     */
    public DownloadPresenter downloadController;
    /**
     * While this is null, refreshInteractionButton and onWindowVisibilityChanged do nothing.
     */
    public AdInfo adInfo;
    /**
     * While this is null, performAdClick does nothing.
     */
    public Activity activity;
    /**
     * bindAd sets this to null, so openAdClick calls onAdClick only if the field is assigned after
     * binding.
     */
    public TapBannerAd.BannerInteractionListener interactionListener;

    /** UI style: 0 = horizontal, 1 = vertical. */
    public int uiStyle = DEFAULT_UI_STYLE;

    /** Last computed interaction-button label. */
    public String interactionLabel = "";

    /** Cached shake animation drawable. */
    public Drawable shakeDrawable;

    // ========================================================================
    // Constructors
    // ========================================================================

    public NewRewardLandscapeBannerView(Context context, AttributeSet attrs) {
        // initLayout runs after the superclass constructor and after the field initializers, so
        // uiStyle is already 0 when no attribute set is given.
        super(context, attrs);
        initLayout(attrs);
    }

    /**
     * Each constructor variant inflates and looks up the views in the same way.
     */
    public NewRewardLandscapeBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(attrs);
    }

    public NewRewardLandscapeBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(attrs);
    }

    // ========================================================================
    // Layout initialization
    // ========================================================================

    public final void initLayout(AttributeSet attrs) {
        // Read uiStyle from XML attributes
        if (attrs != null) {
            // When an attribute set is present but lacks the style attribute, the default here is
            // 1 (vertical). This differs from the field default of 0, which applies only to a null
            // attribute set.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.tapad_NewRewardLandscapeBannerView);
            try {
                uiStyle = typedArray.getInt(R.styleable.tapad_NewRewardLandscapeBannerView_tapad_landscape_ui_style, 1);
            } finally {
                // Recycled in finally so the typed array is released even if reading the attribute
                // throws.
                typedArray.recycle();
            }
        }

        // Inflate based on uiStyle
        int layoutRes = (uiStyle == 0)
                ? R.layout.tapad_view_new_reward_banner_landscape_material_horizontal
                : R.layout.tapad_view_new_reward_banner_landscape_material_vertical;
        // Inflating with this view as root attaches the layout under it. Lookups through rootView
        // therefore find the same children as findViewById on this view, which bindAd relies on.
        View rootView = inflate(getContext(), layoutRes, this);

        // Action button
        interactionText = rootView.findViewById(R.id.landscapeInteractionTextView);
        interactionHintText = rootView.findViewById(R.id.newLandscapeSquareBannerInteractionHintTextView);

        // Score
        scoreLayout = rootView.findViewById(R.id.landscapeScoreLinearLayout);
        scoreText = rootView.findViewById(R.id.landscapeRealScoreTextView);

        // Logo
        logoText = rootView.findViewById(R.id.landscapeBannerAdLogoTextView);
        logoImage = rootView.findViewById(R.id.landscapeBannerAdLogoImageView);
        adsMasterLayout = rootView.findViewById(R.id.landscapeAdsMasterLinearLayout);
        LinearLayout logoLayout = rootView.findViewById(R.id.landscapeBannerAdLogoLinearLayout);

        // Tag view
        tagView = rootView.findViewById(R.id.tagView);

        // Avatar surface
        avatarSurfaceView = rootView.findViewById(R.id.landscapeDynamicAvatarSurfaceView);

        // Score stars
        scoreStar1ImageView = rootView.findViewById(R.id.scoreStar1ImageView);
        scoreStar2ImageView = rootView.findViewById(R.id.scoreStar2ImageView);
        scoreStar3ImageView = rootView.findViewById(R.id.scoreStar3ImageView);
        scoreStar4ImageView = rootView.findViewById(R.id.scoreStar4ImageView);
        scoreStar5ImageView = rootView.findViewById(R.id.scoreStar5ImageView);

        // Footer
        bannerFooterLayout = rootView.findViewById(R.id.bannerFooterRelativeLayout);
        interactionFrameLayout = rootView.findViewById(R.id.landscapeInteractionFrameLayout);
        privacyText = rootView.findViewById(R.id.privacyTextView);
        permissionText = rootView.findViewById(R.id.permissionTextView);
        describeText = rootView.findViewById(R.id.describeTextView);
        privacyVersionText = rootView.findViewById(R.id.privacyVersionTextView);
        supplierText = rootView.findViewById(R.id.supplierTextView);
        // A lookup returns null when the chosen layout lacks the id. bindAd null-checks the
        // footer, placeholder and link views but uses the title, description, button, score, logo,
        // tag and avatar views directly, so those ids must exist in both layouts.
        bottomPlaceholderFrameLayout = rootView.findViewById(R.id.bottomPlaceHolderFrameLayout);
    }

    // ========================================================================
    // bindAd -- main entry point
    // ========================================================================

    public final void bindAd(final Activity activity,
                             final AdInfo adInfo,
                             final DownloadPresenter downloadPresenter,
                             final ActionCallback actionCallback) {
        // Kept for openAdClick, which sends an ActivationEvent through it after every ad click.
        this.eventListener = actionCallback;

        // The shortcut offer comes from the ad's extra data. When it is on, shakeEnabled is false,
        // the body and avatar get no click listeners, and shake never starts, but the action
        // button stays clickable.
        final boolean shortcutEnabled = ShortcutAction.parse(adInfo.extra).enabled;
        shakeEnabled = !shortcutEnabled;

        // Stored before the refresh and click paths run, because refreshInteractionButton,
        // onAvatarClick and openAdClick read these fields rather than the parameters.
        this.adInfo      = adInfo;
        this.activity    = activity;

        // ---- Reward popup style ----
        RewardPopupInfo rewardPopupInfo = adInfo.getRewardPopupObject();
        // Popup restyling applies only to style 0, and only when the ad carries popup info;
        // otherwise the layout's own colours and backgrounds stay.
        if (uiStyle == DEFAULT_UI_STYLE && rewardPopupInfo != null) {
            findViewById(R.id.landscapeAdsRelativeLayout)
                    .setBackgroundResource(R.drawable.tapad_reward_component_template_bg_all_radius);
            TextView title = findViewById(R.id.landscapeTitleTextView);
            // Opaque dark grey for the title and a lighter grey for the description, set on the
            // popup background.
            title.setTextColor(0xFF333333);
            ((TextView) findViewById(R.id.landscapeDescriptionTextView)).setTextColor(0xFF999999);
            findViewById(R.id.interactionShadowOuterView).setVisibility(View.GONE);

            int styleType = rewardPopupInfo.style;
            // Button background chosen by popup style: 3 gives green, 2 gives its own drawable,
            // and any other value gives red.
            if (styleType == 3) {
                findViewById(R.id.landscapeInteractionTextView).setBackgroundResource(R.drawable.tapad_button_green_bg);
            } else if (styleType == 2) {
                findViewById(R.id.landscapeInteractionTextView).setBackgroundResource(R.drawable.tapad_button_2_bg);
            } else {
                findViewById(R.id.landscapeInteractionTextView).setBackgroundResource(R.drawable.tapad_button_red_bg);
            }
        }

        // initShake receives the shake flag computed above and a click handler built on this view
        // and the activity. It runs before the shake drawable is loaded further down.
        initShake(activity, adInfo, shakeEnabled, new AdClickHandler(this, activity));

        // Footer links are shown only for interaction type 1. Any other type, or missing
        // interaction info, hides the footer.
        if (adInfo.btnInteractionInfo != null && 1 == adInfo.btnInteractionInfo.interactionType) {
            if (bannerFooterLayout != null) bannerFooterLayout.setVisibility(View.VISIBLE);
        } else {
            if (bannerFooterLayout != null) bannerFooterLayout.setVisibility(View.GONE);
        }

        // ---- Shake drawable ----
        shakeDrawable = getResources().getDrawable(R.drawable.tapad_anim_new_shake);
        // Bounds fix a 20dp square converted to pixels, and the tint makes the icon white.
        shakeDrawable.setBounds(0, 0, DisplayUtils.dpToPx(20F), DisplayUtils.dpToPx(20F));
        shakeDrawable.setTint(0xFFFFFFFF);

        this.downloadController = downloadPresenter;
        // Cleared on every bind, so a listener set for an earlier ad stops receiving onAdClick.
        this.interactionListener = null;

        // ---- Content ----
        TextView title = findViewById(R.id.landscapeTitleTextView);
        // materialInfo must be non-null; the title and description are copied straight from it.
        title.setText(adInfo.materialInfo.title);
        TextView desc = findViewById(R.id.landscapeDescriptionTextView);
        desc.setText(adInfo.materialInfo.description);

        // Bind the avatar surface
        avatarSurfaceView.bind(activity, adInfo,
                new AvatarLoadListener(this), true);

        // Listeners are reset first so a rebind with a different ad, or with the shortcut on, cannot
        // keep a click handler from the previous binding.
        adsMasterLayout.setOnClickListener(null);
        adsMasterLayout.setClickable(false);
        // The body becomes clickable only when no shortcut offer is on and the checker allows
        // component clicks for the button interaction.
        if (!shortcutEnabled && InteractionChecker.isComponentClickable(adInfo.btnInteractionInfo)) {
            adsMasterLayout.setOnClickListener(v -> onBodyClick(adInfo, downloadPresenter, activity, v));
            adsMasterLayout.setClickable(true);
        }

        // This runs before the hint block below, which then replaces the hint text the refresh
        // chose. Any later refresh, for example on becoming visible, sets the hint again.
        refreshInteractionButton();

        // The action button is wired on every bind, whatever the shortcut flag says.
        interactionText.setOnClickListener(v -> onInteractionClick(activity, v));

        // ---- Hint text ----
        if (!shortcutEnabled && InteractionChecker.isShakeEnabled(adInfo.btnInteractionInfo)) {
            // Shake-capable ads get the fixed shake prompt. Because the shortcut check comes
            // first, a shortcut ad with a shake interaction falls through to the later branches.
            interactionHintText.setText("摇一摇立即");
        } else if (adInfo.btnInteractionInfo != null && adInfo.btnInteractionInfo.interactionType == 1) {
            // Type 1 without shake hides the hint and, in style 0, the spacer beneath it.
            interactionHintText.setText("");
            interactionHintText.setVisibility(View.GONE);
            if (uiStyle == DEFAULT_UI_STYLE && bottomPlaceholderFrameLayout != null) {
                bottomPlaceholderFrameLayout.setVisibility(View.GONE);
            }
        } else {
            // Any other case shows the fixed notice text.
            interactionHintText.setText("跳转后，广告继续计时");
        }

        // ---- Score / Highlight tags ----
        final int maxTagWidth = DisplayUtils.dpToPx(320F);
        final int margin = DisplayUtils.dpToPx(32F);
        // Highlight tags take priority. With a non-empty tag list, the score row is hidden
        // whatever the score is.
        if (adInfo.highlightTags != null && adInfo.highlightTags.size() > 0) {
            scoreLayout.setVisibility(View.GONE);
            tagView.setVisibility(View.VISIBLE);
            // The width limit is 320dp less 32dp on each side, which is 256dp in pixels. The other
            // numbers and the white colour are passed to the tag view as they stand.
            tagView.setTags(adInfo.highlightTags, 10, 19, maxTagWidth - margin * 2, 0xFFFFFFFF);
        } else {
            // Without tags, appInfo must be non-null, and the score row shows only for a positive
            // score. With a score of 0 or less, tagView keeps the visibility it already had.
            scoreLayout.setVisibility(adInfo.appInfo.score > 0f ? View.VISIBLE : View.GONE);
            if (adInfo.appInfo.score > 0f) {
                tagView.setVisibility(View.GONE);
                try {
                    // The pattern "#.0" keeps one decimal place and forces no integer digit, so
                    // 8.0 gives "8.0" and 0.5 gives ".5". If formatting throws, the text keeps its
                    // previous value.
                    DecimalFormat formatter = new DecimalFormat("#.0");
                    String scoreStr = formatter.format(adInfo.appInfo.score);
                    scoreText.setText(scoreStr);
                } catch (Exception ignored) {
                    // Leave the score text unchanged
                }

                ImageView[] stars = new ImageView[]{
                        scoreStar1ImageView, scoreStar2ImageView, scoreStar3ImageView,
                        scoreStar4ImageView, scoreStar5ImageView
                };
                // The rating is halved and rounded up. For example, 7.3 becomes 3.65 and ceil
                // gives 4 filled stars, while 0.1 still gives 1 star.
                int fullStars = (int) Math.ceil(adInfo.appInfo.score / 2f);
                // Stars past fullStars are set to the empty drawable, so a rebind with a lower
                // score clears earlier fills. A score above 10 gives more than five and simply
                // fills all five.
                for (int i = 0; i < 5; i++) {
                    stars[i].setImageResource(i < fullStars
                            ? R.drawable.tapad_star_filled
                            : R.drawable.tapad_star_nofilled);
                }
            }
        }

        // ---- Logo visibility ----
        logoImage.setVisibility(adInfo.logoInfo.showImage == 1 ? View.VISIBLE : View.GONE);
        // logoInfo must be non-null. The logo image shows only when showImage equals 1. The label
        // defaults to the ads string and is replaced only by a title of one to four characters, so
        // a five-character title falls back to the default.
        String logoTextStr = getResources().getString(R.string.tapad_str_ads);
        if (adInfo.logoInfo.title != null
                && adInfo.logoInfo.title.length() > 0
                && adInfo.logoInfo.title.length() < 5) {
            logoTextStr = adInfo.logoInfo.title;
        }
        // Glide loads the logo only when the URL is non-empty; otherwise the image view keeps
        // whatever it showed before.
        if (adInfo.logoInfo.logoImage != null && !TextUtils.isEmpty(adInfo.logoInfo.logoImage.imageUrl)) {
            Glide.with(logoImage)
                    .load(adInfo.logoInfo.logoImage.imageUrl)
                    .into(logoImage);
        }
        logoText.setText(logoTextStr);

        // ---- Avatar click ----
        if (shortcutEnabled) {
            // With the shortcut on, the avatar loses its listener, so taps reach neither the pause
            // toggle nor an ad click.
            avatarSurfaceView.setOnClickListener(null);
            avatarSurfaceView.setClickable(false);
        } else {
            // Otherwise taps go to onAvatarClick, which may pause or resume the download instead
            // of opening the ad.
            avatarSurfaceView.setOnClickListener(v -> onAvatarClick(activity, v));
            avatarSurfaceView.setClickable(true);
        }

        // A listener is created only while the field is null, so it is registered with the first
        // non-null presenter this view sees.
        if (downloadController != null && downloadStateListener == null) {
            downloadStateListener = new DownloadStateListener(this);
            // The contains check keeps the same listener from being added twice to the presenter's
            // list.
            if (!downloadController.views.contains(downloadStateListener)) {
                downloadController.views.add(downloadStateListener);
            }
        }

        // Each footer link shows only when its URL is non-empty. The listeners are attached even
        // while hidden, and they read the URL from the bound ad at click time.
        if (describeText != null) {
            describeText.setVisibility(
                    TextUtils.isEmpty(adInfo.appInfo.functionDescUrl) ? View.GONE : View.VISIBLE);
            describeText.setOnClickListener(v -> openDescribePage(activity, adInfo, v));
        }
        if (privacyText != null) {
            privacyText.setVisibility(
                    TextUtils.isEmpty(adInfo.appInfo.privacyUrl) ? View.GONE : View.VISIBLE);
            privacyText.setOnClickListener(v -> openPrivacyPage(activity, adInfo, v));
        }
        if (permissionText != null) {
            permissionText.setVisibility(
                    TextUtils.isEmpty(adInfo.appInfo.permissionUrl) ? View.GONE : View.VISIBLE);
            permissionText.setOnClickListener(v -> openPermissionPage(activity, adInfo, v));
        }
        if (supplierText != null) {
            // The supplier text shows the developer name, or is cleared so that a rebind never
            // keeps an earlier name.
            if (adInfo.appInfo.developerName != null && adInfo.appInfo.developerName.length() > 0) {
                supplierText.setText(adInfo.appInfo.developerName);
            } else {
                supplierText.setText("");
            }
        }
        if (privacyVersionText != null) {
            if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
                // The version resource is a format string filled with the app version. A missing
                // or empty version clears the text.
                String ver = String.format(getResources().getString(R.string.tapad_ad_version_title),
                        adInfo.appInfo.appVersion);
                privacyVersionText.setText(ver);
            } else {
                privacyVersionText.setText("");
            }
        }
    }

    // ========================================================================
    // Click handlers
    // ========================================================================

    /**
     * Interaction button click -- when the shortcut action is enabled the
     * hosting activity may handle it first, otherwise the ad is opened.
     */
    private void onInteractionClick(Activity activity, View view) {
        // The shortcut data is parsed again at click time from the bound ad. The adInfo check
        // comes first, so shortcutAction is dereferenced only when it was actually parsed.
        ShortcutAction shortcutAction = adInfo != null
                ? ShortcutAction.parse(adInfo.extra) : null;

        if (adInfo != null && shortcutAction.enabled) {
            boolean handled = false;
            // Either stub activity may show a reward popup instead of an ad click. If
            // showRewardPopup returns false, or the activity is of another type, the click falls
            // back to openAdClick with source 0.
            if (activity instanceof Stub_Standard_Portrait_Activity) {
                handled = ((Stub_Standard_Portrait_Activity) activity).showRewardPopup();
            } else if (activity instanceof Stub_Standard_Landscape_Activity) {
                handled = ((Stub_Standard_Landscape_Activity) activity).showRewardPopup();
            }
            if (!handled) {
                openAdClick(activity, 0);
            }
        } else {
            // Direct ad click
            openAdClick(activity, 0);
        }
    }

    /**
     * Opens the app's function description URL through AdActionLauncher, passing the ad along. The
     * view argument is not read.
     */
    public static void openDescribePage(Activity activity, AdInfo adInfo, View view) {
        AdActionLauncher.openUrl(
                activity, adInfo.appInfo.functionDescUrl, adInfo);
    }

    /**
     * Ad body click. Ignored while a download of this ad is in state 2.
     */
    private void onBodyClick(AdInfo adInfo, DownloadPresenter downloadPresenter, Activity activity, View view) {
        // Only one combination is ignored: interaction type 1, a presenter present, and status 2.
        // For example, type 1 with status 3 still opens the ad, and so does any other type with
        // status 2. Body clicks report source 1, while the button and the avatar report 0.
        if (adInfo.btnInteractionInfo == null
                || adInfo.btnInteractionInfo.interactionType != 1
                || downloadPresenter == null
                || downloadPresenter.getDownloadStatus() != 2) {
            openAdClick(activity, 1);
        }
    }

    /**
     * Tap on the avatar surface -- first tries to toggle
     * download/pause, otherwise falls into a plain ad click.
     */
    private void onAvatarClick(Activity activity, View view) {
        // handled stays false unless the pause or resume branch runs, so every other path,
        // including a missing presenter, ends in an ad click.
        boolean handled = false;
        if (adInfo != null && adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1) {

            if (downloadController != null) {
                int status = downloadController.getDownloadStatus();
                // Status 2 dispatches PauseEvent and status 3 dispatches ResumeEvent. The surface
                // is then redrawn with the paused flag true for 2 and false for 3, so a tap
                // toggles between the two states. Any other status falls through to a plain ad
                // click.
                if (status == 2) {
                    // Downloading -> pause
                    downloadController.dispatchEvent(new DownloadPresenter.PauseEvent());
                    // Progress is read after the event is dispatched and turned from a whole
                    // percentage into a fraction; for example, 60 becomes 0.6.
                    float progress = downloadController.getDownloadProgress() / 100.0f;
                    if (uiStyle == DEFAULT_UI_STYLE) {
                        avatarSurfaceView.updateProgress(0, progress, true, 1);
                    } else {
                        avatarSurfaceView.updateProgress(0, progress, true, 0);
                    }
                    // Only the pause branch refreshes the button here. The resume branch leaves
                    // the label for the next refresh.
                    refreshInteractionButton();
                    handled = true;
                } else if (status == 3) {
                    // Paused -> resume
                    downloadController.dispatchEvent(new DownloadPresenter.ResumeEvent());
                    float progress = downloadController.getDownloadProgress() / 100.0f;
                    if (uiStyle == DEFAULT_UI_STYLE) {
                        avatarSurfaceView.updateProgress(0, progress, false, 1);
                    } else {
                        avatarSurfaceView.updateProgress(0, progress, false, 0);
                    }
                    handled = true;
                }
            }
        }
        if (!handled) {
            openAdClick(activity, 0);
        }
    }

    /**
     * Opens the privacy URL through AdActionLauncher. The view argument is not read.
     */
    public static void openPrivacyPage(Activity activity, AdInfo adInfo, View view) {
        AdActionLauncher.openUrl(
                activity, adInfo.appInfo.privacyUrl, adInfo);
    }

    /**
     * Opens the permission URL through AdActionLauncher. The view argument is not read.
     */
    public static void openPermissionPage(Activity activity, AdInfo adInfo, View view) {
        AdActionLauncher.openUrl(
                activity, adInfo.appInfo.permissionUrl, adInfo);
    }

    // ========================================================================
    // Avatar progress helpers
    // ========================================================================

    public final void setAvatarProgress(float progress, int status, boolean paused) {
        // Forwards a status, progress and paused flag to the avatar surface, mapping the style to
        // the last argument in the same way as the other progress calls. It does nothing when the
        // surface is missing.
        if (avatarSurfaceView != null) {
            if (uiStyle == DEFAULT_UI_STYLE) {
                avatarSurfaceView.updateProgress(status, progress, paused, 1);
            } else {
                avatarSurfaceView.updateProgress(status, progress, paused, 0);
            }
        }
    }

    // ========================================================================
    // performAdClick
    // ========================================================================

    @Override
    public final void performAdClick(int source) {
        // Skipped until bindAd has stored an activity. The source value is passed through
        // unchanged to the click report.
        if (activity != null) {
            openAdClick(activity, source);
        }
    }

    // ========================================================================
    // openAdClick -- main ad-click dispatch
    // ========================================================================

    public final void openAdClick(Activity activity, int clickSource) {
        // The stub activity is flagged as leaving for the ad before AdInteractionUtils.handleClick
        // performs the action with the bound ad, the presenter and this click source. Other
        // activity types are not flagged.
        if (activity instanceof Stub_Standard_Landscape_Activity) {
            ((Stub_Standard_Landscape_Activity) activity).leavingForAd = true;
        } else if (activity instanceof Stub_Standard_Portrait_Activity) {
            ((Stub_Standard_Portrait_Activity) activity).leavingForAd = true;
        }

        // -- Perform the click action --
        AdInteractionUtils.handleClick(
                activity,
                adInfo,
                downloadController,
                clickSource,
                true,
                false,
                null);

        // -- Report activation event --
        if (eventListener != null) {
            // The activation event carries the click source and the fixed scene name, and it is
            // sent only after the click has been handled.
            ActivationEvent.Builder builder =
                    new ActivationEvent.Builder(clickSource);
            builder.scene = "landscape_banner";
            eventListener.onEvent(new ActivationEvent(builder));
        }

        // -- Notify listener --
        if (interactionListener != null) {
            interactionListener.onAdClick();
        }

        // -- Stop the timer --
        if (this.adTimer != null) {
            // The inherited timer is stopped and released after every ad click that reaches this
            // point.
            this.adTimer.stop();
            this.adTimer.release();
        }

    }

    // ========================================================================
    // refreshInteractionButton -- update button label / hint / shake
    // ========================================================================

    public final void refreshInteractionButton() {
        // Needs adInfo, its interaction info and a presenter. If any of them is missing, the
        // button keeps its current label and neither shake nor the timer is touched.
        if (adInfo == null) {
            return;
        }

        InteractionInfo interactionInfo = adInfo.btnInteractionInfo;
        if (interactionInfo == null) {
            return;
        }

        if (downloadController == null) {
            return;
        }

        // Shake needs both shakeEnabled, so no shortcut offer, and shake allowed by the
        // interaction info.
        boolean enableShake = shakeEnabled
                && InteractionChecker.isShakeEnabled(interactionInfo);

        // Every branch below uses this same shake drawable, so showShakeIcon always receives the
        // drawable loaded in bindAd.
        Drawable drawableToUse = shakeDrawable;
        String buttonLabel = "";
        // Records whether a shake hint was set. It decides which fallback hint is applied at the
        // end.
        boolean hintShown = false;

        // Non-type-1 interactions show the ad's button name, or the open string when the name is
        // empty. No download state is consulted for them.
        if (adInfo.btnInteractionInfo.interactionType != 1) {

            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                interactionText.setText(adInfo.btnName);
                buttonLabel = adInfo.btnName;
            } else {
                interactionText.setText(R.string.tapad_banner_new_open);
                buttonLabel = getContext().getString(R.string.tapad_banner_new_open);
            }
            interactionLabel = buttonLabel;

        } else {
            // The installed check takes precedence over any download state. An installed app shows
            // the open label even while the presenter reports a download.
            int downloadState = downloadController.getDownloadStatus();
            boolean isInstalled = AppInstallUtils.isInstalledAndTracked(
                    getContext(),
                    adInfo.appInfo.packageName);

            if (isInstalled) {
                buttonLabel = getContext().getString(R.string.tapad_banner_new_open);
                interactionLabel = buttonLabel;
                interactionText.setText(buttonLabel);
                interactionFrameLayout.setVisibility(View.VISIBLE);
                interactionText.setVisibility(View.VISIBLE);
                drawableToUse = shakeDrawable;
                if (avatarSurfaceView != null) {
                    if (uiStyle == DEFAULT_UI_STYLE) {
                        // An installed app redraws the avatar with status 8, progress -1 and not
                        // paused.
                        avatarSurfaceView.updateProgress(8, -1.0f, false, 1);
                    } else {
                        avatarSurfaceView.updateProgress(8, -1.0f, false, 0);
                    }
                }
            } else {
                drawableToUse = shakeDrawable;
                // Whole-number percentage, used only by states 2 and 3 below.
                int progressValue = downloadController.getDownloadProgress();

                // States 1 and 5 share one branch. The install label is offered only in state 1,
                // and only when DownloadedApkChecker reports the package is ready. Otherwise state 1
                // shows the download label and state 5 the continue-download label.
                switch (downloadState) {
                    case 1:
                    case 5:
                        boolean showAutoInstall = (downloadState == 1)
                                && DownloadedApkChecker.check(getContext(), adInfo);
                        if (showAutoInstall) {
                            interactionText.setText(R.string.tapad_banner_new_install);
                            buttonLabel = getContext().getString(R.string.tapad_banner_new_install);
                        } else {
                            // A sized label needs a positive byte size and a size text the checker
                            // accepts; otherwise the plain label is used. For example, state 5
                            // with an accepted size text formats the continue-download-with-size
                            // string with that text.
                            if (adInfo.appInfo.apkSizeBytes <= 0) {
                                interactionText.setText(downloadState != 1
                                        ? R.string.tapad_banner_continue_download
                                        : R.string.tapad_banner_download);
                            } else if (ByteSizeChecker.isValidSize(adInfo.appInfo.apkSizeText)) {
                                String format = String.format(
                                        getContext().getString(downloadState != 1
                                                ? R.string.tapad_banner_continue_download_with_size
                                                : R.string.tapad_banner_download_with_size),
                                        adInfo.appInfo.apkSizeText);
                                interactionText.setText(format);
                            } else {
                                interactionText.setText(downloadState != 1
                                        ? R.string.tapad_banner_continue_download
                                        : R.string.tapad_banner_download);
                            }
                            // buttonLabel always gets the plain string without the size, so the
                            // shake hint and getInteractionText never include the size.
                            buttonLabel = getContext().getString(downloadState != 1
                                    ? R.string.tapad_banner_continue_download
                                    : R.string.tapad_banner_download);
                        }
                        interactionLabel = buttonLabel;
                        interactionFrameLayout.setVisibility(View.VISIBLE);
                        interactionText.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        // State 2 hides the button, forces shake off and shows unpaused progress
                        // on the avatar. With shake off, the timer is stopped below and the hint
                        // takes its fallback.
                        interactionFrameLayout.setVisibility(View.GONE);
                        interactionText.setVisibility(View.GONE);
                        enableShake = false;
                        if (avatarSurfaceView != null) {
                            if (uiStyle == DEFAULT_UI_STYLE) {
                                // getDownloadProgress returns a whole percentage, so dividing by 100
                                // gives the 0 to 1 fraction the surface expects. For example, 45
                                // becomes 0.45.
                                avatarSurfaceView.updateProgress(0, progressValue / 100.0f, false, 1);
                            } else {
                                avatarSurfaceView.updateProgress(0, progressValue / 100.0f, false, 0);
                            }
                        }
                        break;

                    // State 3 shows the continue-download label and draws the avatar progress as
                    // paused.
                    case 3:
                        interactionFrameLayout.setVisibility(View.VISIBLE);
                        interactionText.setVisibility(View.VISIBLE);
                        interactionText.setText(R.string.tapad_banner_continue_download);
                        buttonLabel = getContext().getString(R.string.tapad_banner_continue_download);
                        interactionLabel = buttonLabel;
                        if (avatarSurfaceView != null) {
                            if (uiStyle == DEFAULT_UI_STYLE) {
                                avatarSurfaceView.updateProgress(0, progressValue / 100.0f, true, 1);
                            } else {
                                avatarSurfaceView.updateProgress(0, progressValue / 100.0f, true, 0);
                            }
                        }
                        break;

                    // Any state not listed above, such as 4 or a negative value, shows the install
                    // label.
                    default:
                        interactionFrameLayout.setVisibility(View.VISIBLE);
                        interactionText.setVisibility(View.VISIBLE);
                        interactionText.setText(R.string.tapad_banner_new_install);
                        buttonLabel = getContext().getString(R.string.tapad_banner_new_install);
                        interactionLabel = buttonLabel;
                        break;
                }
            }
        }

        // With shake on, a placeholder character is put before the label and covered by the icon
        // span, and a shake hint is built.
        if (enableShake) {
            // Shake animation active -- prepend a shaking icon and use shake hint
            CenteredImageSpan centeredImageSpan = new CenteredImageSpan(
                    drawableToUse, DisplayUtils.dpToPx(4F));
            // The "$" only reserves index 0 for the span; the span over 0..1 draws the icon in its
            // place. interactionLabel keeps the label without it.
            String labelWithSpacer = "$" + interactionText.getText().toString();
            SpannableString spannableString = new SpannableString(labelWithSpacer);
            spannableString.setSpan(centeredImageSpan, 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Compute shake hint text
            String hintText = "";
            // The hint is the fixed shake prefix followed by buttonLabel. When the checker rejects
            // shake or the label is empty, the hint is hidden instead.
            if (InteractionChecker.isShakeEnabled(adInfo.btnInteractionInfo)
                    && buttonLabel != null && buttonLabel.length() > 0) {
                hintText = "摇一摇，" + buttonLabel;
            }

            if (interactionHintText != null) {
                if (hintText != null && hintText.length() > 0) {
                    interactionHintText.setVisibility(View.VISIBLE);
                    interactionHintText.setText(hintText);
                    hintShown = true;
                } else {
                    interactionHintText.setVisibility(View.GONE);
                    if (uiStyle == DEFAULT_UI_STYLE && bottomPlaceholderFrameLayout != null) {
                        bottomPlaceholderFrameLayout.setVisibility(View.GONE);
                    }
                }
            }

            // The spanned text replaces the plain label only after the hint is decided.
            // showShakeIcon receives the same drawable that was placed in the span.
            interactionText.setText(spannableString);
            // showShakeIcon receives the same drawable that was placed in the span.
            showShakeIcon(interactionText, drawableToUse, adInfo);
        } else {
            // Without shake, the inherited timer is stopped and released, for example in state 2
            // or for a shortcut ad.
            if (this.adTimer != null) {
                this.adTimer.stop();
                this.adTimer.release();
            }
        }

        // Fallback when no shake hint was shown. Type 1 hides the hint, and in style 0 the spacer
        // as well; other types show the fixed notice text.
        if (!hintShown) {
            if (adInfo != null && adInfo.btnInteractionInfo.interactionType == 1) {
                interactionHintText.setText("");
                interactionHintText.setVisibility(View.GONE);
                if (uiStyle == DEFAULT_UI_STYLE && bottomPlaceholderFrameLayout != null) {
                    bottomPlaceholderFrameLayout.setVisibility(View.GONE);
                }
            } else {
                interactionHintText.setText("跳转后，广告继续计时");
            }
        }
    }

    public String getInteractionText() {
        // Returns the last plain label, without the icon placeholder or the size text. It is empty
        // until a refresh sets it and stays unchanged when a refresh returns early.
        return interactionLabel;
    }

    // ========================================================================
    // Lifecycle overrides
    // ========================================================================

    @Override
    public final void onDetachedFromWindow() {
        // Tells the presenter the view is gone, then stops and releases the timer, ignoring any
        // exception from either call.
        super.onDetachedFromWindow();
        if (downloadController != null) {
            downloadController.dispatchEvent(new DestroyEvent());
        }
        if (this.adTimer != null) {
            try {
                this.adTimer.stop();
                this.adTimer.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Ignored until bindAd has stored an ad.
        if (adInfo == null) {
            return;
        }
        // Any state other than VISIBLE stops and releases the timer. Becoming visible runs the
        // refresh again, which reapplies the label, progress and shake decoration from the current
        // install and download state.
        if (visibility != VISIBLE) {
            if (this.adTimer != null) {
                this.adTimer.stop();
                this.adTimer.release();
            }
        } else {
            refreshInteractionButton();
        }
    }
}
