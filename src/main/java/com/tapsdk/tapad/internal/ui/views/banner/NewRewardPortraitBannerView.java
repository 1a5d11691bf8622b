/*
 * Portrait banner view for a reward ad. It inflates a vertical or horizontal layout, fills it from
 * an AdInfo in bindAd, and keeps its action button in step with a DownloadPresenter through
 * refreshButton. bindAd must run first: it stores the activity, ad and presenter that
 * refreshButton, the click handlers and the window callbacks read. Taps on the button, avatar and
 * ad body either handle themselves (shortcut, pause or resume, or ignoring a tap mid-download) or
 * call openAdClick. openAdClick marks a stub host activity as leaving, hands the click to
 * AdInteractionUtils, reports an ActivationEvent and stops the inherited shake timer.
 * refreshButton runs on bind, after an avatar pause and whenever the window becomes visible;
 * detaching or hiding the window stops the timer.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.AppInstallUtils;
import com.tapsdk.tapad.internal.ui.views.NewRewardTagView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.ShortcutAction;
import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TagDetail;
import com.tapsdk.tapad.ActivationEvent;
import com.tapsdk.tapad.InteractionChecker;
import com.tapsdk.tapad.DestroyEvent;
import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.ClickHandler;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;
import com.tapsdk.tapad.AvatarLoadListener;
import com.tapsdk.tapad.ByteSizeChecker;
import com.tapsdk.tapad.AdInteractionUtils;
import com.tapsdk.tapad.PortraitDownloadStateListener;
import com.tapsdk.tapad.RewardPopupInfo;
import com.tapsdk.tapad.AdActionLauncher;
import com.tapsdk.tapad.DownloadedApkChecker;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 新横幅广告容器
 */
public class NewRewardPortraitBannerView extends BaseBannerView {

    /**
     * Value of the tapad_ui_style attribute that selects the vertical layout. Any other value
     * picks the horizontal one, and the progress-ring calls map it to style 0 versus 1.
     */
    public static final int VERTICAL_STYLE = 0;
    /**
     * Shake icon built in bindAd as a 20dp white square and handed to showShakeIcon by
     * refreshButton. It stays null until the first bind.
     */
    public Drawable shakeDrawable;

    public TextView interactionTextView;
    public TextView interactionHintTextView;
    public TextView describeTextView;
    public TextView privacyTextView;
    public TextView permissionTextView;
    public TextView privacyVersionTextView;
    public TextView supplierTextView;
    public TextView logoTextView;
    public ImageView logoImageView;
    public LinearLayout scoreLayout;
    public TextView realScoreTextView;
    public NewRewardTagView tagView;

    public RelativeLayout footerLayout;
    public FrameLayout interactionFrameLayout;

    public AvatarSurfaceView avatarSurfaceView;
    public RelativeLayout adsLayout;
    public LinearLayout logoLayout;
    public ImageView scoreStar1;
    public ImageView scoreStar2;
    public ImageView scoreStar3;
    public ImageView scoreStar4;
    public ImageView scoreStar5;


    public volatile boolean finished = false;
    /**
     * Activity, ad and presenter are captured by bindAd and read by performAdClick, refreshButton
     * and the click handlers. Before the first bind, performAdClick does nothing and refreshButton
     * returns at once.
     */
    public Activity activity;
    public DownloadPresenter stateManager;
    public AdInfo adInfo;
    public TapBannerAd.BannerInteractionListener interactionListener;

    /**
     * Created once per view, on the first bind that has a presenter, and added to that presenter's
     * views list. Later binds keep the same instance and do not register it again, even with a
     * different presenter.
     */
    public PortraitDownloadStateListener downloadStateListener;
    /**
     * Read from XML in initView before inflation. Changing it afterwards does not swap the
     * inflated layout, though refreshButton and onAvatarClick still read it for the ring style.
     */
    public int uiStyle = VERTICAL_STYLE;
    /**
     * Last button label computed by refreshButton, without any size text or shake prefix. The
     * shake hint is built from it and getInteractionText returns it.
     */
    public String interactionText = "";
    /**
     * Only the value "NativeFeedAd" matters: it hides the ad logo and makes openAdClick pass
     * AdType.NativeFeedAd. Any other value, including null, keeps the logo and passes null.
     */
    public String type;


    /**
     * Each constructor calls initView right after the superclass constructor, so the layout is
     * inflated and all child views are cached once construction ends.
     */
    public NewRewardPortraitBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    public NewRewardPortraitBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public NewRewardPortraitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }


    /**
     * With shortcut mode on, the hosting stub activity gets the first chance to handle the tap.
     * Only an unhandled tap, or any other host activity, calls openAdClick with source 0.
     */
    private void onInteractionClick(Activity activity, View v) {
        boolean handled = false;
        // Shortcut mode is parsed from adInfo.extra on every tap, so it follows the ad bound most
        // recently.
        if (adInfo != null && ShortcutAction.parse(adInfo.extra).enabled) {
            if (activity instanceof Stub_Standard_Portrait_Activity) {
                handled = ((Stub_Standard_Portrait_Activity) activity).handleShortcutClick();
            } else if (activity instanceof Stub_Standard_Landscape_Activity) {
                handled = ((Stub_Standard_Landscape_Activity) activity).handleShortcutClick();
            }
        }
        if (!handled)
            openAdClick(activity, 0);
    }

    /**
     * Overrides the base hook that triggers a click with a given source. Before bindAd the
     * activity is null and the call is dropped.
     */
    @Override
    public final void performAdClick(int source) {
        if (activity != null)
            openAdClick(activity, source);
    }

    /**
     * A stub host activity gets leavingForAd set before the click is handled, so the flag is
     * already set when the handler runs. This class passes source 0 for the button and avatar and
     * 1 for the ad body; performAdClick forwards its source unchanged.
     */
    public final void openAdClick(Activity activity, int source) {
        if (activity instanceof Stub_Standard_Landscape_Activity) {
            ((Stub_Standard_Landscape_Activity) activity).leavingForAd = true;
        } else if (activity instanceof Stub_Standard_Portrait_Activity) {
            ((Stub_Standard_Portrait_Activity) activity).leavingForAd = true;
        }
        // adType stays null unless type is "NativeFeedAd".
        AdType adType = null;
        if (TextUtils.equals(this.type, "NativeFeedAd")) {
            adType = AdType.NativeFeedAd;
        }
        AdInteractionUtils.handleClick(activity, adInfo, stateManager, source, true, false, adType);
        // eventListener is inherited. When present, it receives an ActivationEvent with the same
        // source and the scene "portrait_banner".
        if (eventListener != null) {
            ActivationEvent.Builder builder = new ActivationEvent.Builder(source);
            builder.scene = "portrait_banner";
            eventListener.onEvent(new ActivationEvent(builder));
        }

        // After every click, whatever its source, the inherited shake timer is stopped and
        // released.
        if (adTimer != null) {
            adTimer.stop();
            adTimer.release();
        }
    }

    /**
     * Reads the style, inflates the matching layout into this view and caches its child views. A
     * field whose id is absent from the chosen layout would be null.
     */
    public final void initView(AttributeSet attrs) {
        // Without attrs, uiStyle keeps its vertical default. The TypedArray is recycled in
        // finally, so it is returned even if reading the attribute throws.
        if (null != attrs) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.tapad_NewRewardPortraitBannerView);
            try {
                uiStyle = ta.getInt(R.styleable.tapad_NewRewardPortraitBannerView_tapad_ui_style, VERTICAL_STYLE);
            } finally {
                ta.recycle();
            }
        }
        // Inflating with this as root attaches the layout directly under this view.
        View inflate = View.inflate(getContext(), uiStyle == VERTICAL_STYLE ? R.layout.tapad_view_new_reward_banner_portrait_material_vertical : R.layout.tapad_view_new_reward_banner_portrait_material_horizontal, this);

        interactionTextView = inflate.findViewById(R.id.newPortraitInteractionTextView);
        interactionHintTextView = inflate.findViewById(R.id.newPortraitInteractionHintTextView);
        scoreLayout = inflate.findViewById(R.id.portraitScoreLinearLayout);
        realScoreTextView = inflate.findViewById(R.id.portraitRealScoreTextView);
        describeTextView = findViewById(R.id.describeTextView);
        privacyTextView = inflate.findViewById(R.id.privacyTextView);
        permissionTextView = inflate.findViewById(R.id.permissionTextView);
        privacyVersionTextView = inflate.findViewById(R.id.privacyVersionTextView);
        supplierTextView = inflate.findViewById(R.id.supplierTextView);
        logoTextView = inflate.findViewById(R.id.portraitBannerAdLogoTextView);
        logoImageView = inflate.findViewById(R.id.portraitBannerAdLogoImageView);
        adsLayout = inflate.findViewById(R.id.portraitAdsRelativeLayout);
        logoLayout = inflate.findViewById(R.id.portraitBannerAdLogoLinearLayout);
        tagView = inflate.findViewById(R.id.tagView);


        // bindAd repeats this check, which covers a type set with setType after construction.
        if (TextUtils.equals(this.type, "NativeFeedAd")) {
            logoTextView.setVisibility(View.GONE);
            logoImageView.setVisibility(View.GONE);
            logoLayout.setVisibility(View.GONE);
        }

        avatarSurfaceView = inflate.findViewById(R.id.portraitDynamicAvatarSurfaceView);

        scoreStar1 = inflate.findViewById(R.id.scoreStar1ImageView);
        scoreStar2 = inflate.findViewById(R.id.scoreStar2ImageView);
        scoreStar3 = inflate.findViewById(R.id.scoreStar3ImageView);
        scoreStar4 = inflate.findViewById(R.id.scoreStar4ImageView);
        scoreStar5 = inflate.findViewById(R.id.scoreStar5ImageView);

        interactionFrameLayout = inflate.findViewById(R.id.newPortraitInteractionFrameLayout);
        footerLayout = inflate.findViewById(R.id.bannerFooterRelativeLayout);

    }

    /**
     * Requires a non-null adInfo; materialInfo, appInfo and logoInfo are dereferenced without
     * checks. The steps set state in order: stored fields and the shake drawable come before
     * refreshButton, and texts set after it may overwrite its hint.
     */
    public final void bindAd(Activity activity, AdInfo adInfo, DownloadPresenter stateManager, ActionCallback actionCallback) {
        InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
        // The footer appears only for download ads (interactionType 1); a null btnInteractionInfo
        // hides it.
        if (btnInteractionInfo != null && 1 == btnInteractionInfo.interactionType) {
            footerLayout.setVisibility(VISIBLE);
        } else {
            footerLayout.setVisibility(GONE);
        }

        // 根据配置设置样式、底部样式
        RewardPopupInfo rewardPopupInfo = adInfo.getRewardPopupObject();
        // Reward-popup styling applies only to the vertical layout. It swaps the card background,
        // sets the title and description colors, hides the button shadow, and picks the button
        // background from style: 3 gives green, 2 the second drawable, anything else red.
        if (uiStyle == VERTICAL_STYLE && rewardPopupInfo != null) {
            findViewById(R.id.portraitAdsRelativeLayout).setBackgroundResource(R.drawable.tapad_reward_component_template_bg);
            ((TextView) findViewById(R.id.portraitTitleTextView)).setTextColor(0xff333333);
            ((TextView) findViewById(R.id.portraitDescriptionTextView)).setTextColor(0xff999999);
            findViewById(R.id.interactionShadowOuterView).setVisibility(GONE);
            if (rewardPopupInfo.style == 3){
                findViewById(R.id.newPortraitInteractionTextView).setBackgroundResource(R.drawable.tapad_button_green_bg);
            } else if (rewardPopupInfo.style == 2){
                findViewById(R.id.newPortraitInteractionTextView).setBackgroundResource(R.drawable.tapad_button_2_bg);
            } else {
                findViewById(R.id.newPortraitInteractionTextView).setBackgroundResource(R.drawable.tapad_button_red_bg);
            }
        }

        setRewardCallback(actionCallback);
        boolean shortcutEnabled = ShortcutAction.parse(adInfo.extra).enabled;
        // Shortcut mode and shake exclude each other: shakeEnabled, which refreshButton checks,
        // and the flag passed to initShake are both the inverse of shortcutEnabled.
        shakeEnabled = !shortcutEnabled;
        // adInfo and activity must be stored before refreshButton runs, because it and the click
        // paths read these fields rather than the parameters.
        this.adInfo = adInfo;
        this.activity = activity;
        super.initShake(activity, adInfo, !shortcutEnabled, new ClickHandler(this, activity));

        // The drawable has to exist before refreshButton, which passes it to showShakeIcon.
        shakeDrawable = getResources().getDrawable(R.drawable.tapad_anim_new_shake);
        shakeDrawable.setBounds(0, 0, DisplayUtils.dpToPx(20.0F), DisplayUtils.dpToPx(20.0F));
        shakeDrawable.setTint(0xffffffff);

        // Set before refreshButton, which asks this presenter for the status and progress of
        // download ads.
        this.stateManager = stateManager;

        // One PortraitDownloadStateListener per view. The contains check keeps repeated binds from registering it
        // with the presenter twice.
        if (stateManager != null && downloadStateListener == null) {
            downloadStateListener = new PortraitDownloadStateListener(this);
            if (!stateManager.views.contains(downloadStateListener)) {
                stateManager.views.add(downloadStateListener);
            }
        }

        // Any listener from a previous bind is dropped.
        interactionListener = null;

        ((TextView)findViewById(R.id.portraitTitleTextView)).setText(adInfo.materialInfo.title);
        ((TextView)findViewById(R.id.portraitDescriptionTextView)).setText(adInfo.materialInfo.description);
        avatarSurfaceView.bind(activity, adInfo, new AvatarLoadListener(this), true);

        // First render of the button. When no shake hint applies, it also stops and releases the
        // shake timer.
        refreshButton();

        // The ad body is clickable only outside shortcut mode and when InteractionChecker allows
        // component clicks. Otherwise the listener is removed, so a rebind does not keep an old
        // one.
        if (!shortcutEnabled && InteractionChecker.isComponentClickable(adInfo.btnInteractionInfo)) {
            adsLayout.setOnClickListener(v -> onBodyClick(adInfo, stateManager, activity, v));
            adsLayout.setClickable(true);
        } else {
            adsLayout.setOnClickListener(null);
            adsLayout.setClickable(false);
        }
        // The button listener is set on every bind, even in shortcut mode, because
        // onInteractionClick itself routes shortcut taps to the host activity.
        interactionTextView.setOnClickListener(v -> onInteractionClick(activity, v));
        // These texts overwrite the hint refreshButton just wrote, without changing its
        // visibility. They last until the next refreshButton call, for example when the window
        // becomes visible.
        if (!shortcutEnabled && InteractionChecker.isShakeEnabled(adInfo.btnInteractionInfo)) {
            interactionHintTextView.setText("摇一摇立即下载");
        } else if (adInfo.btnInteractionInfo != null && adInfo.btnInteractionInfo.interactionType == 1) {
            interactionHintTextView.setText("");
        } else {
            interactionHintTextView.setText("跳转后，广告继续计时");
        }

        List<TagDetail> highlightTags = adInfo.highlightTags;
        // Highlight tags replace the score row whenever at least one tag exists.
        if (highlightTags != null && highlightTags.size() > 0) {
            scoreLayout.setVisibility(View.GONE);
            tagView.setVisibility(View.VISIBLE);
            if (tagView != null) {
                tagView.setTags(adInfo.highlightTags, 10, 3,
                        0, 0xffffffff);
            }
        } else {
            // Without tags, the score row shows only for a positive score.
            scoreLayout.setVisibility(adInfo.appInfo.score > 0.0f ? View.VISIBLE : GONE);
            if (adInfo.appInfo.score > 0.0f) {
                try {
                    // The pattern "#.0" prints one decimal, e.g. 8 becomes "8.0". A formatting
                    // failure leaves the previous text in place.
                    DecimalFormat decimalFormat = new DecimalFormat("#.0");
                    String realScore = decimalFormat.format(adInfo.appInfo.score);//format 返回的是字符串
                    realScoreTextView.setText(realScore);
                } catch (Exception ignored) {
                }
                List<ImageView> imageViews = Arrays.asList(scoreStar1, scoreStar2, scoreStar3, scoreStar4, scoreStar5);
                // The score is halved and rounded up to count filled stars: 7.3 gives ceil(3.65) =
                // 4 and 10 gives 5. The loop draws exactly five stars, so any excess count just
                // fills all of them.
                int filledStars = (int) Math.ceil(adInfo.appInfo.score / 2);
                for (int i = 0; i < 5; i++) {
                    if (i < filledStars) {
                        imageViews.get(i).setImageResource(R.drawable.tapad_star_filled);
                    } else {
                        imageViews.get(i).setImageResource(R.drawable.tapad_star_nofilled);
                    }
                }
            }
        }


        // Each of the three link texts shows only when its URL is non-empty. The listener is set
        // regardless, so it can only fire while the text is visible.
        describeTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.functionDescUrl) ? GONE : VISIBLE);
        describeTextView.setOnClickListener(v -> openDescribeUrl(activity, adInfo, v));
        privacyTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.privacyUrl) ? GONE : VISIBLE);
        privacyTextView.setOnClickListener(v -> openPrivacyUrl(activity, adInfo, v));
        permissionTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.permissionUrl) ? GONE : VISIBLE);
        permissionTextView.setOnClickListener(v -> openPermissionUrl(activity, adInfo, v));
        // The version label formats appVersion into the tapad_ad_version_title template; a null or
        // empty version clears it. A missing developer name clears the supplier text the same way.
        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
            String versionName = String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion);
            privacyVersionTextView.setText(versionName);
        } else {
            privacyVersionTextView.setText("");
        }
        if (adInfo.appInfo.developerName != null && adInfo.appInfo.developerName.length() > 0) {
            supplierTextView.setText(adInfo.appInfo.developerName);
        } else {
            supplierTextView.setText("");
        }


        if (TextUtils.equals(this.type, "NativeFeedAd")) {
            logoTextView.setVisibility(View.GONE);
            logoImageView.setVisibility(View.GONE);
            logoLayout.setVisibility(View.GONE);
        } else {
            // The logo image shows only when showImage is 1, and Glide loads it only for a
            // non-empty URL.
            logoImageView.setVisibility(adInfo.logoInfo.showImage == 1 ? VISIBLE : GONE);
            String logoTitle = getResources().getString(R.string.tapad_str_ads);
            // A custom logo title is used only when it has 1 to 4 characters. For example, a
            // 5-character title falls back to the tapad_str_ads string.
            if (adInfo.logoInfo.title != null && adInfo.logoInfo.title.length() > 0 && adInfo.logoInfo.title.length() < 5) {
                logoTitle = adInfo.logoInfo.title;
            }
            if (adInfo.logoInfo.logoImage != null && !TextUtils.isEmpty(adInfo.logoInfo.logoImage.imageUrl)) {
                Glide.with(logoImageView.getContext())
                        .load(adInfo.logoInfo.logoImage.imageUrl)
                        .into(logoImageView);
            }
            logoTextView.setText(logoTitle);
        }

        // 视频摇一摇打开后，摇一摇禁止 点击
        if (shortcutEnabled) {
            // In shortcut mode the avatar ignores taps. Otherwise a tap goes to onAvatarClick,
            // which may pause or resume the download instead of opening the ad.
            avatarSurfaceView.setOnClickListener(null);
            avatarSurfaceView.setClickable(false);
        } else {
            avatarSurfaceView.setOnClickListener(v -> {
                onAvatarClick(activity, v);
            });
            avatarSurfaceView.setClickable(true);

        }
    }

    /**
     * Each opener passes the ad along with its URL to AdActionLauncher. The View argument fits the
     * click-callback shape and is not read.
     */
    public static void openPermissionUrl(Activity activity, AdInfo adInfo, View view) {
        AdActionLauncher.openUrl(activity, adInfo.appInfo.permissionUrl, adInfo);
    }

    public static void openPrivacyUrl(Activity activity, AdInfo adInfo, View view) {
        AdActionLauncher.openUrl(activity, adInfo.appInfo.privacyUrl, adInfo);
    }

    public static void openDescribeUrl(Activity activity, AdInfo adInfo, View view) {
        AdActionLauncher.openUrl(activity, adInfo.appInfo.functionDescUrl, adInfo);
    }


    /**
     * Recomputes the button label and visibility, the avatar progress ring and the hint text from
     * the bound ad and the download state, then shows the shake icon or stops the timer. It
     * returns at once before the first bind; for download ads it reads btnInteractionInfo and
     * stateManager directly.
     */
    public final void refreshButton() {

        if (adInfo == null) {
            return;
        }
        // showHint starts true only when shake is on for this view and for the ad's button config.
        // The branches below can only clear it.
        boolean showHint = shakeEnabled && InteractionChecker.isShakeEnabled(adInfo.btnInteractionInfo);
        int downloadProgress = -1;
        int downloadStatus = -1;
        boolean isInstalled = false;

        // Download ads (interactionType 1) derive the label from install state and download
        // status; every other ad uses btnName.
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            downloadStatus = stateManager.getDownloadStatus();
            // a running download keeps the previous button text
            String lastBtnText = interactionText;
            // An installed app wins over any download status: the button shows the open label and
            // the ring is hidden.
            isInstalled = AppInstallUtils.isInstalledAndTracked(getContext(), adInfo.appInfo.packageName);
            if (isInstalled) {
                interactionTextView.setText(getContext().getString(R.string.tapad_banner_new_open));
                lastBtnText = getContext().getString(R.string.tapad_banner_new_open);
                interactionFrameLayout.setVisibility(VISIBLE);
                interactionTextView.setVisibility(VISIBLE);
                if (this.avatarSurfaceView != null) {
                    this.avatarSurfaceView.updateProgress(GONE, -1, false, 0);
                }
            } else {
                downloadProgress = stateManager.getDownloadProgress();
                // Statuses 1 and 5 share the button: 1 gets the download wording and 5 the
                // continue-download wording. The exception is status 1 when
                // DownloadedApkChecker.check passes, which shows the install label.
                if (1 == downloadStatus || 5 == downloadStatus) {
                    if (1 == downloadStatus && DownloadedApkChecker.check(getContext(), adInfo)) {
                        interactionTextView.setText(R.string.tapad_banner_new_install);
                        lastBtnText = getContext().getString(R.string.tapad_banner_new_install);
                    } else {
                        // The size is shown only when apkSizeBytes is positive and apkSizeText
                        // passes ByteSizeChecker. The stored label never carries the size.
                        if (adInfo.appInfo.apkSizeBytes <= 0L) {
                            interactionTextView.setText(
                                    downloadStatus == 1
                                            ? R.string.tapad_banner_download
                                            : R.string.tapad_banner_continue_download);
                        } else if (ByteSizeChecker.isValidSize(adInfo.appInfo.apkSizeText)) {
                            int formatRes = (downloadStatus == 1) ? R.string.tapad_banner_download_with_size : R.string.tapad_banner_continue_download_with_size;
                            String title = String.format(getContext().getString(formatRes),  this.adInfo.appInfo.apkSizeText);
                            interactionTextView.setText(title);
                        } else {
                            interactionTextView.setText(
                                    downloadStatus == 1
                                            ? R.string.tapad_banner_download
                                            : R.string.tapad_banner_continue_download);
                        }

                        lastBtnText = getContext().getString(downloadStatus == 1 ? R.string.tapad_banner_download : R.string.tapad_banner_continue_download);
                    }
                    interactionFrameLayout.setVisibility(VISIBLE);
                    interactionTextView.setVisibility(VISIBLE);
                } else if (downloadStatus == 2) {
                    interactionFrameLayout.setVisibility(GONE);
                    interactionTextView.setVisibility(GONE);
                    if (this.avatarSurfaceView != null){
                        this.avatarSurfaceView.updateProgress(VISIBLE, downloadProgress / 100f, false, uiStyle == VERTICAL_STYLE ? 0 : 1);
                    }
                    showHint = false;
                } else if (downloadStatus == 3) {
                    // Status 3 shows the continue-download button and draws the ring with the true
                    // flag, the same flag onAvatarClick passes when pausing.
                    interactionFrameLayout.setVisibility(VISIBLE);
                    interactionTextView.setVisibility(VISIBLE);
                    interactionTextView.setText(R.string.tapad_banner_continue_download);
                    lastBtnText = getContext().getString(R.string.tapad_banner_continue_download);
                    if (this.avatarSurfaceView != null) {
                        this.avatarSurfaceView.updateProgress(VISIBLE, downloadProgress / 100f, true, uiStyle == VERTICAL_STYLE ? 0 : 1);
                    }
                } else {
                    // Any other status shows the install label.
                    interactionFrameLayout.setVisibility(VISIBLE);
                    interactionTextView.setVisibility(VISIBLE);
                    interactionTextView.setText(R.string.tapad_banner_new_install);
                    lastBtnText = getContext().getString(R.string.tapad_banner_new_install);
                }
            }
            interactionText = lastBtnText;
        } else {
            // Non-download ads show btnName, or the open label when btnName is null or empty.
            String lastBtnText = "";
            String btnName = adInfo.btnName;
            if (btnName != null && btnName.length() > 0) {
                interactionTextView.setText(adInfo.btnName);
                lastBtnText = adInfo.btnName;
            } else {
                interactionTextView.setText(R.string.tapad_banner_new_open);
                lastBtnText = getContext().getString(R.string.tapad_banner_new_open);
            }
            interactionText = lastBtnText;
        }

        // The shake cue needs a visible button. The hint becomes the shake prefix plus
        // interactionText; an empty interactionText yields no hint, so the hint view is hidden and
        // showHint falls to false.
        if (showHint && interactionTextView.getVisibility() == VISIBLE) {
            String hintText = "";
            if (InteractionChecker.isShakeEnabled(adInfo.btnInteractionInfo) && interactionText != null && interactionText.length() > 0) {
                hintText = "摇一摇，" + interactionText;
            }
            if (interactionHintTextView != null) {
                if (hintText != null && hintText.length() > 0) {
                    interactionHintTextView.setVisibility(View.VISIBLE);
                    interactionHintTextView.setText(hintText);
                    showHint = true;
                } else {
                    interactionHintTextView.setVisibility(View.GONE);
                    showHint = false;
                }

            } else {
                showHint = false;
            }
            showShakeIcon(interactionTextView, shakeDrawable, adInfo);
        } else {
            // Without the shake cue, the timer is stopped and released and a visible label is
            // restored. A leading "$" is stripped, e.g. "$Download" becomes "Download"; otherwise
            // the label is reset to interactionText, which drops any size text set above.
            if (adTimer != null) {
                adTimer.stop();
                adTimer.release();
            }
            showHint = false;
            if (interactionTextView.getVisibility() == VISIBLE) {
                CharSequence text = interactionTextView.getText();
                String str = (text == null ? null : text.toString());
                if (str != null) {
                    if (str.startsWith("$")) {
                        interactionTextView.setText(str.substring(1));
                    } else if (!TextUtils.isEmpty(interactionText)) {
                        interactionTextView.setText(interactionText);
                    }
                }
            }

        }

        // Without a hint, download ads hide the hint row entirely. Other ads show the notice that
        // the ad keeps timing after the jump.
        if (!showHint) {
            if (adInfo != null && adInfo.btnInteractionInfo.interactionType == 1) {
                interactionHintTextView.setText("");
                interactionHintTextView.setVisibility(GONE);
            } else {
                if (interactionHintTextView != null) {
                    interactionHintTextView.setVisibility(View.VISIBLE);
                    interactionHintTextView.setText("跳转后，广告继续计时");
                }
            }
        }
    }

    /**
     * Tapping the avatar toggles the download: status 3 dispatches a ResumeEvent and status 2
     * dispatches a PauseEvent, each redrawing the progress ring. Only status 2 refreshes the
     * button right away. Any other case, or a non-download ad, falls through to openAdClick with
     * source 0.
     */
    private void onAvatarClick(Activity activity, View view) {
        boolean passed = false;
        if (adInfo != null && adInfo.btnInteractionInfo != null && 1 == adInfo.btnInteractionInfo.interactionType && stateManager != null) {
            int state = stateManager.getDownloadStatus();
            // Style 0 for the vertical layout and 1 otherwise, matching refreshButton's ring
            // calls.
            int style = uiStyle == VERTICAL_STYLE ? 0 : 1;
            if (state == 3) {
                stateManager.dispatchEvent(new DownloadPresenter.ResumeEvent());
                // Progress is read after dispatching, e.g. 60 draws the ring at 0.6.
                int progress = stateManager.getDownloadProgress();
                float val = (progress / 100f);
                avatarSurfaceView.updateProgress(VISIBLE, val, false, style);
                passed = true;
            } else if (state == 2) {
                stateManager.dispatchEvent(new DownloadPresenter.PauseEvent());
                int progress = stateManager.getDownloadProgress();
                float val = (progress / 100f);
                avatarSurfaceView.updateProgress(VISIBLE, val, true, style);
                refreshButton();
                passed = true;
            }
        }

        if (!passed) {
            openAdClick(activity, 0);
        }
    }

    /**
     * While a download is at status 2, taps on the ad body do nothing. Any other tap goes through
     * openAdClick with source 1.
     */
    private void onBodyClick(AdInfo adInfo, DownloadPresenter stateManager, Activity activity, View view) {
        // A null btnInteractionInfo counts as not a download, so the tap opens the ad.
        boolean isDownload = adInfo.btnInteractionInfo != null && 1 == adInfo.btnInteractionInfo.interactionType;
        if (isDownload && stateManager != null
                && stateManager.getDownloadStatus() == 2) {
            // ignored
        } else {
            openAdClick(activity, 1);
        }
    }

    /**
     * Call before bindAd so its logo check sees the value; openAdClick reads it again on each
     * click.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the plain label last stored by refreshButton; it is empty before the first bind.
     */
    public String getInteractionText() {
        return interactionText;
    }

    /**
     * Detaching sends a DestroyEvent to the presenter, then stops and releases the shake timer.
     * Exceptions from the timer are swallowed so they do not escape this callback.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (stateManager != null)
            stateManager.dispatchEvent(new DestroyEvent());

        if (adTimer != null) {
            try {
                TapADLogger.e("TapAdShakeDetector onDetachedFromWindow destroy");
                adTimer.stop();
                adTimer.release();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Window callbacks can arrive before bindAd, so nothing happens while adInfo is null. Becoming
     * visible re-renders the button and hint from the current download state; any other visibility
     * stops and releases the timer.
     */
    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (adInfo == null) {
            return;
        }
        if (VISIBLE == visibility) {
            refreshButton();
        } else if (adTimer != null) {
            adTimer.stop();
            adTimer.release();
        }
    }
}
