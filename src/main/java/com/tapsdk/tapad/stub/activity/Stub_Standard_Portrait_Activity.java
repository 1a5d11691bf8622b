/*
 * Runs a full-screen rewarded video ad and its end page. onCreate reads the ad, the request and a
 * listener id from the intent extras. It picks a vertical or horizontal layout from the cover
 * size, then builds a download presenter and a RewardController whose countdownListener drives the
 * countdown text, the reward popup and the switch to the completion page. Pausing and resuming go
 * through pausePlayback and resumePlayback, and resumePlayback holds back while a dialog, the
 * reward popup, the app-open dialog or a pausing overlay is up. The flags dialogShowing,
 * apkOpenDialogShowing, leavingForAd, closePending and the rewardPopupDialog reference gate
 * resuming and teardown. onDestroy sends the close event and drops the listener unless a next ad
 * is loading, then releases the player, both banners and both controllers.
 */
package com.tapsdk.tapad.stub.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tapsdk.tapad.AccelerateTipHider;
import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.ActivationEvent;
import com.tapsdk.tapad.AppLifecycleTracker;
import com.tapsdk.tapad.AdEventHub;
import com.tapsdk.tapad.AdInteractionUtils;
import com.tapsdk.tapad.AdPermissionDialog;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.AdShowEvent;
import com.tapsdk.tapad.ShakeSensorRegistry;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ApkOpenDialogManager;
import com.tapsdk.tapad.BlurTransformation;
import com.tapsdk.tapad.ClickLimiter;
import com.tapsdk.tapad.CloseDialogShortcutBinder;
import com.tapsdk.tapad.DestroyEvent;
import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.ExposureMonitor;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.NextAdRequest;
import com.tapsdk.tapad.OverlayConfig;
import com.tapsdk.tapad.OverlayController;
import com.tapsdk.tapad.InteractionButtonState;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.RemoteConfig;
import com.tapsdk.tapad.RewardConfig;
import com.tapsdk.tapad.RewardController;
import com.tapsdk.tapad.RewardCountDownTimer;
import com.tapsdk.tapad.PortraitDownloadCallback;
import com.tapsdk.tapad.RewardNotificationListener;
import com.tapsdk.tapad.RewardPopupContent;
import com.tapsdk.tapad.RewardPopupInfo;
import com.tapsdk.tapad.RoundRectOutline;
import com.tapsdk.tapad.PortraitDownloadStateListener;
import com.tapsdk.tapad.ShortcutAction;
import com.tapsdk.tapad.ShortcutEntryClickListener;
import com.tapsdk.tapad.ShortcutEntryFactory;
import com.tapsdk.tapad.SurfaceMediaPlayerWrapper;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.VideoPlayer;
import com.tapsdk.tapad.VisibilityEvent;
import com.tapsdk.tapad.internal.reward.views.NotificationFrameLayout;
import com.tapsdk.tapad.internal.reward.views.RewardPopupDialog;
import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayHost;
import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayView;
import com.tapsdk.tapad.internal.ui.views.banner.NewRewardCompleteBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.NewRewardPortraitBannerView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.internal.ui.views.video.ControlPausedButtonFrameLayout;
import com.tapsdk.tapad.internal.ui.views.video.PauseBubbleView;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;
import com.tapsdk.tapad.model.entities.TagDetail;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The three host callbacks tie an overlay's reward flow to playback: onRewardShown pauses the
 * video and the countdown, onRewardClosed tries to resume both, and onClosed does nothing.
 */
public class Stub_Standard_Portrait_Activity extends AppCompatActivity implements LottieOverlayHost.HostCallback {
    public ImageView completeBackgroundView;
    public ExposureMonitor exposureMonitor;
    public AdRequest adRequest;
    public OverlayController overlayController;
    public RewardPopupInfo rewardPopupInfo;
    public RewardPopupDialog rewardPopupDialog;
    public VideoPlayer videoPlayer;
    public SurfaceMediaPlayerWrapper playerWrapper;
    public VideoSurfaceView videoSurfaceView;
    public ImageView coverImageView;
    public NewRewardPortraitBannerView portraitBannerView;
    public ImageView volumeImage;
    public RelativeLayout rewardCompleteLayout;
    public ControlPausedButtonFrameLayout pausedButtonLayout;
    public PauseBubbleView pauseBubbleView;
    public NewRewardCompleteBannerView completeBannerView;
    public LinearLayout skipLayout;
    public View skipDividerView;
    public TextView skipTextView;
    public String videoUrl;
    public DownloadPresenter downloadPresenter;
    public InteractionButtonState buttonState;
    public RewardController rewardController;
    /**
     * Looked up from AdEventHub.listeners by requestId in onCreate, which finishes at once if none
     * is registered. It is set to null in onDestroy, so every use checks it for null first.
     */
    public volatile AdEventHub.AdEventListener adCallback;
    public TextView countdownTextView;
    public ImageView soundImageView;
    public FrameLayout countdownFrameLayout;
    /**
     * 1 plays sound, with player volume 1.0 and the sound-on icon; 0 is muted. initVolume seeds it
     * from the first video's muteStatus, where 0 gives 1.
     */
    public int soundState = 0;
    /**
     * Makes reportVisibility send its event at most once, although both the exposure monitor and
     * the tracker's visibilityCallback call it.
     */
    public boolean visibilityReported = false;
    /**
     * Gates both starting the player and dispatching ResumeEvent in resumePlayback. The dialog
     * continue and dismiss paths set it back to true only when playOnResume is set.
     */
    public boolean resumeEnabled = true;
    /**
     * resumePlayback starts the video player only while this is true; otherwise it only resumes
     * the countdown.
     */
    public boolean playOnResume = false;
    /**
     * Set when skip is pressed in controller state 3. From then on resumePlayback does nothing but
     * hide the pause bubble, so the video stays stopped.
     */
    public boolean leavingForAd = false;
    /**
     * True while the close confirmation or the permission dialog is up. It blocks resumePlayback,
     * a second close dialog and the app-open dialog, and it lets onResume build the overlay.
     */
    public final AtomicBoolean dialogShowing = new AtomicBoolean(false);
    public boolean apkOpenDialogShowing = false;
    /**
     * Set by handleOverlayClick so that the onPause that follows pauses the player without sending
     * PauseEvent to the reward controller. onResume clears it.
     */
    public volatile boolean clickedFromOverlay = false;
    /**
     * Integer.MIN_VALUE means unset. onCreate finishes when the "c_id" extra is missing, and
     * onDestroy writes the sentinel back after removing the listener.
     */
    public int requestId = Integer.MIN_VALUE;
    /**
     * True while a next ad is being requested from the permission dialog. onDestroy then skips the
     * close event and the listener removal, and the permission dialog's dismiss leaves playback
     * paused.
     */
    public boolean closePending = false;
    /**
     * Handed to both banners in initContent, so their button clicks come back through onAdClick
     * and can trigger the popup speed-up.
     */
    public final ActionCallback actionCallback = this::onAdClick;
    public AdInfo adInfo = null;
    /**
     * Chosen in onCreate from the first video's cover size, and it picks between the vertical and
     * horizontal layouts.
     */
    public boolean isPortrait = true;
    /**
     * Evaluated at construction: "landscape" for the landscape subclass and "portrait" otherwise.
     * It fills the orientation and render_type values of the show and visibility events.
     */
    public final String orientation = this instanceof Stub_Standard_Landscape_Activity ? "landscape" : "portrait";
    /**
     * handleOverlayClick returns false when the limiter refuses a click, so rapid overlay taps do
     * not each start an interaction.
     */
    public final ClickLimiter throttle = new ClickLimiter();
    /**
     * Makes reportExposure report at most once, although both onCreate and every gain of window
     * focus call it.
     */
    public boolean exposureSent = false;
    /**
     * The compareAndSet in showRewardPopup lets only one caller build a popup. onDismissed does
     * not clear it. Only tryShowRewardPopup resets it, when a shortcut is enabled and no popup is
     * current, so a later popup can be built.
     */
    public final AtomicBoolean popupVisible = new AtomicBoolean(false);
    /**
     * True between the popup's onShown and onDismissed. onAdClick's speed-up requires it, and
     * showRewardPopup's fallback return reads it.
     */
    public final AtomicBoolean rewardPopupShown = new AtomicBoolean(false);
    /**
     * These three hold the countdown frame, countdown text and skip row visibilities saved in the
     * popup's onShown. onDismissed puts them back.
     */
    public int savedFrameVisibility = View.VISIBLE;
    public int savedCountdownVisibility = View.VISIBLE;
    public int savedSkipVisibility = View.VISIBLE;
    /**
     * The last whole seconds shown before the reward. onDismissed uses it to rewrite the countdown
     * text, because the popup may have left other text there.
     */
    public int countdownSeconds = 0;
    /**
     * Set when the popup is dismissed while a shortcut is enabled and no reward has been given. It
     * then stops the close dialog and the style-5 entry from offering the shortcut again.
     */
    public boolean shortcutTriggered = false;
    /**
     * Guards against a second onShown before onDismissed. Without it the saved visibilities would
     * be overwritten with GONE and never restored.
     */
    public boolean savedPopupVisibility = false;
    /**
     * Passed to RewardController in onCreate, so the controller's timer drives all countdown UI
     * through these four callbacks.
     */
    public final RewardController.RewardCountDownListener countDownListener =
            new RewardController.RewardCountDownListener() {
                @Override
                public final void onRewarded() {
                    // Both the countdown text and the reward callback are updated here. The amount
                    // and name come from the AdRequest taken from the intent.
                    TextView textView = countdownTextView;
                    if (textView != null) {
                        textView.setText("已获得奖励");
                    }
                    if (adCallback != null) {
                        AdEventHub.AdEventListener callback = adCallback;
                        AdRequest request = adRequest;
                        callback.onRewardVerify(request.rewardAmount, request.rewardName);
                    }
                }

                @Override
                @SuppressLint("DefaultLocale")
                public final void onTick(long remainingTime) {
                    // The countdown branch runs only while the controller is not in state 5 and
                    // time remains. Example: remainingTime 4200 gives ceil(4.2) = 5 seconds. Once
                    // rewarded, the text stops counting but the popup check still runs.
                    if (rewardController.state != 5 && remainingTime > 0L) {
                        countdownFrameLayout.setVisibility(View.VISIBLE);
                        int seconds = (int) Math.ceil(remainingTime / 1000.0);
                        if (!rewardController.rewarded) {
                            countdownSeconds = seconds;
                            countdownTextView.setText(seconds + " 秒后可获得奖励");
                        } else {
                            countdownTextView.setText("已获得奖励");
                        }
                        // Elapsed time is measured against the ad's incentiveTime. Example:
                        // incentiveTime 15 and remainingTime 4200 give 15000 - 4200 = 10800 ms, so
                        // a popup with showAfterSeconds 10 (10000 ms) appears.
                        long elapsed = adInfo.incentiveTime * 1000L - remainingTime;
                        RewardPopupInfo popupInfo = rewardPopupInfo;
                        // Style 5 is left out because onCreate offers a shortcut entry for that
                        // style instead. Repeated ticks past the threshold reach showRewardPopup
                        // again, but its popupVisible guard makes those calls no-ops.
                        if (popupInfo != null && popupInfo.style != 5 && elapsed >= popupInfo.showAfterSeconds * 1000L) {
                            showRewardPopup();
                        }
                    } else {
                        // Reached when the time is used up or the controller is in state 5. The
                        // skip row reads skip, or reads close in state 5.
                        countdownFrameLayout.setVisibility(View.VISIBLE);
                        countdownTextView.setText("奖励已获得");
                        if (rewardController.state != 5) {
                            skipTextView.setVisibility(View.VISIBLE);
                            skipDividerView.setVisibility(View.VISIBLE);
                            skipTextView.setText(R.string.tapad_btn_skip);
                        } else {
                            skipTextView.setText(R.string.tapad_btn_close);
                        }
                    }
                }

                @Override
                public final void onFinished() {
                    // Switches the screen to the completion page. It hides any overlay with
                    // AUTO_DISMISS, releases the player and clears both player fields so later
                    // pause and resume calls find no player. It then swaps the video views for the
                    // complete banner and a blurred app icon background.
                    OverlayController controller = overlayController;
                    if (controller != null) {
                        LottieOverlayView.CloseReason reason = LottieOverlayView.CloseReason.AUTO_DISMISS;
                        LottieOverlayHost host = controller.overlayHost;
                        if (host != null) {
                            LottieOverlayView overlayView = host.overlayView;
                            if (overlayView != null) {
                                overlayView.hide(reason);
                            }
                        }
                    }
                    VideoPlayer player = videoPlayer;
                    if (player != null) {
                        player.release();
                        videoPlayer = null;
                        playerWrapper = null;
                    }
                    if (portraitBannerView != null) {
                        portraitBannerView.setVisibility(View.GONE);
                        portraitBannerView.refreshButton();
                    }
                    rewardCompleteLayout.setVisibility(View.VISIBLE);
                    videoSurfaceView.setVisibility(View.GONE);
                    pausedButtonLayout.setVisibility(View.GONE);
                    pauseBubbleView.setVisibility(View.GONE);
                    completeBannerView.setVisibility(View.VISIBLE);
                    countdownFrameLayout.setVisibility(View.VISIBLE);
                    if (skipTextView != null) {
                        skipTextView.setVisibility(View.VISIBLE);
                        skipTextView.setText(R.string.tapad_btn_close);
                    }
                    skipDividerView.setVisibility(View.VISIBLE);
                    completeBackgroundView.setBackgroundColor(Color.BLACK);
                    Activity activity = Stub_Standard_Portrait_Activity.this;
                    // Glide.with throws for a destroyed activity, so the blurred background is
                    // loaded only while the activity is alive.
                    if (activity != null && !activity.isDestroyed()) {
                        Glide.with(activity).load(adInfo.appInfo.appIconImage.imageUrl)
                                .placeholder(R.drawable.tapad_app_icon_default)
                                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 4, activity)))
                                .into(completeBackgroundView);
                    }
                    coverImageView.setVisibility(View.GONE);
                    completeBannerView.resetAnimation();
                    volumeImage.setVisibility(View.GONE);
                    soundImageView.setVisibility(View.VISIBLE);
                    skipDividerView.setVisibility(View.VISIBLE);
                    List<TagDetail> highlightTags = adInfo.highlightTags;
                    completeBannerView.tagView.setTags(highlightTags, 10, 1, 0, -1);
                    // Called after the complete banner is made visible, because refreshBanners
                    // only touches banners that are VISIBLE.
                    refreshBanners();

                    try {
                        // Uses the framework FragmentManager and the "AdPermissions" tag because
                        // showCloseDialog shows the permission dialog that way. The dialog is
                        // dismissed allowing state loss, and any failure here is swallowed so the
                        // completion page still shows.
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            Fragment f = fm.findFragmentByTag("AdPermissions");
                            if (f instanceof DialogFragment && f.isAdded()) {
                                ((DialogFragment) f).dismissAllowingStateLoss();
                            }
                        }
                    } catch (Throwable ignore) {}
                }

                @Override
                public final void onComplete() {
                    if (adCallback != null) {
                        adCallback.onVideoComplete();
                    }
                }
            };
    public AdPermissionDialog permissionDialog = null;
    public Timer accelerateTipTimer = null;
    public final AtomicBoolean accelerated = new AtomicBoolean(false);

    private void onCloseDialogShown(DialogInterface dialogInterface) {
        // Dispatches PauseEvent as well, so the reward countdown stops while the close
        // confirmation is up.
        pausePlayback(true);
    }

    private void onVolumeClick(View view) {
        // Toggles between 1 and 0. When the player is already released, as after the completion
        // page, only the icon changes.
        if (soundState == 0) {
            soundState = 1;
        } else {
            soundState = 0;
        }
        VideoPlayer player = this.videoPlayer;
        if (soundState == 1) {
            if (player != null) {
                player.setVolume(1.0F, 1.0F);
            }
        } else {
            if (player != null) {
                player.setVolume(0.0F, 0.0F);
            }
        }
        soundImageView.setImageResource(soundState == 1 ? R.drawable.tapad_ic_sound_on
                : R.drawable.tapad_ic_sound_off);
    }

    public static void resetBannerAnimations(Stub_Standard_Portrait_Activity activity) {
        // Restarts the button and animation state of whichever banners exist, skipping null ones.
        NewRewardPortraitBannerView bannerView = activity.portraitBannerView;
        if (bannerView != null) {
            bannerView.refreshButton();
        }
        NewRewardCompleteBannerView completeView = activity.completeBannerView;
        if (completeView != null) {
            completeView.resetAnimation();
        }
    }

    public static void dispatchAvatarProgress(Stub_Standard_Portrait_Activity activity, int position, float progress,
            boolean playing) {
        // Forwards one avatar video progress update to both banners. The portrait avatar also gets
        // 0 when the banner's uiStyle is 0 and 1 otherwise. The complete banner takes its
        // arguments as progress, position, playing.
        NewRewardPortraitBannerView bannerView = activity.portraitBannerView;
        if (bannerView != null) {
            AvatarSurfaceView avatarView = bannerView.avatarSurfaceView;
            if (avatarView != null) {
                avatarView.updateProgress(position, progress, playing, bannerView.uiStyle == 0 ? 0 : 1);
            }
        }
        NewRewardCompleteBannerView completeView = activity.completeBannerView;
        if (completeView != null) {
            completeView.updateProgress(progress, position, playing);
        }
    }

    private boolean onVideoError(MediaPlayer player, int what, int extra) {
        // Only notifies the listener, swallowing anything it throws, and returns false so the
        // error counts as not handled.
        try {
            if (adCallback != null) {
                adCallback.onVideoError();
            }
        } catch (Throwable ignore) {}
        return false;
    }

    private void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // Ignores the width and height arguments and reads the size from the player, skipping
        // sizes of zero so the surface is never sized to 0.
        if (player != null && player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
            int videoWidth = player.getVideoWidth();
            int videoHeight = player.getVideoHeight();
            videoSurfaceView.setVideoSize(videoWidth, videoHeight);
        }
    }

    private void onSkipClick(View view) {
        // Controller state 2 opens the close confirmation and state 3 ends the countdown early and
        // sets leavingForAd. State 5 only closes the screen without a skip event. Every other
        // state, including 2 and 3, still reports onSkippedVideo.
        int state = rewardController.state;
        boolean notifySkip = true;
        if (state == 2) {
            showCloseDialog();
        } else if (rewardController.state == 3) {
            rewardController.finishCountDown();
            leavingForAd = true;
        } else if (rewardController.state == 5) {
            notifySkip = false;
            finish();
        }
        if (notifySkip && adCallback != null) {
            adCallback.onSkippedVideo();
        }
    }

    public static void syncPausedInteractionText(Stub_Standard_Portrait_Activity activity) {
        // Copies the banner's current button label onto the paused-state button so both show the
        // same action.
        ControlPausedButtonFrameLayout layout = activity.pausedButtonLayout;
        if (layout != null) {
            NewRewardPortraitBannerView bannerView = activity.portraitBannerView;
            if (bannerView != null) {
                layout.setInteractionText(bannerView.getInteractionText());
            }
        }
    }

    private void onPermissionDialogDismissed() {
        // Runs whenever the permission dialog goes away. It always clears the dialog reference and
        // the dialogShowing flag, but resumes only when no next ad is loading, because that path
        // finishes the screen.
        permissionDialog = null;
        dialogShowing.set(false);
        if (!closePending) {
            ControlPausedButtonFrameLayout layout = this.pausedButtonLayout;
            if (layout != null) {
                layout.setPausedState(false);
            }
            if (playOnResume) {
                resumeEnabled = true;
            }
            resumePlayback();
        }
    }

    // Shortcut icon when the shortcut action is enabled, otherwise the app icon.
    public static String getPopupIconUrl(AdInfo info) {
        // Each call parses the extra field again; nothing is cached. The method falls back to the
        // app icon and then to an empty string.
        ShortcutAction action = getShortcutAction(info);
        if (action.enabled && !TextUtils.isEmpty(action.iconUrl)) {
            return action.iconUrl;
        }
        if (info != null) {
            AppInfo appInfo = info.appInfo;
            if (appInfo != null) {
                ImageInfo icon = appInfo.appIconImage;
                if (icon != null && !TextUtils.isEmpty(icon.imageUrl)) {
                    return info.appInfo.appIconImage.imageUrl;
                }
            }
        }
        return "";
    }

    private void onActivationDialogClick() {
        // Runs when the app-open dialog is clicked. It goes through onAdClick, so the popup
        // speed-up applies here too.
        ActivationEvent.Builder builder = new ActivationEvent.Builder(0);
        builder.source = "activation_dialog";
        onAdClick(new ActivationEvent(builder));
    }

    public static ShortcutAction getShortcutAction(AdInfo info) {
        // A null ad maps to the shared EMPTY action, so callers can read enabled without a null
        // check.
        if (info == null) {
            return ShortcutAction.EMPTY;
        }
        return ShortcutAction.parse(info.extra);
    }

    @Override
    public final void onRewardShown() {
        // Dispatches PauseEvent too, so the countdown stops while an overlay's reward content is
        // up.
        pausePlayback(true);
    }

    public final void initVideoPlayer(AdInfo info) {
        // The whole setup sits in one try block. A failure logs and leaves the player as far as it
        // got, and a failed setDataSource is logged while setup carries on with the listeners.
        try {
            SurfaceMediaPlayerWrapper wrapper = new SurfaceMediaPlayerWrapper();
            TrackBackData trackBackData = info.trackBackData;
            String trackBack = trackBackData != null ? trackBackData.requestId : null;
            String trackId = info.trackId;
            // The request id from the track-back data, when present, and the track id go to the
            // player with the "RewardedAd" label.
            this.videoPlayer = new VideoPlayer(wrapper, trackBack, trackId, "RewardedAd");
            playerWrapper = wrapper;
            Uri uri = Uri.parse(videoUrl);
            try {
                this.videoPlayer.setDataSource(this, uri);
            } catch (Exception e) {
                TapADLogger.e(e.getMessage(), e);
            }
            // RemoteConfig defaults to -1, so only an explicit 1 turns on looping. The same switch
            // stretches the duration in onCreate and disables the completion handling below.
            if (((Integer) RemoteConfig.get("custom_playtime_switch", Integer.class, -1)).intValue() == 1) {
                this.videoPlayer.player.setLooping();
            }
            VideoPlayer player = this.videoPlayer;
            MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    // With looping off, the end of the video marks videoCompleted and ends the
                    // countdown early only after enough has been watched. Example: totalMillis
                    // 30000, remainingMillis 4000 and requiredMillis 25000 give 26000 >= 25000, so
                    // finishCountDown runs unless the countdown already finished.
                    if (rewardController != null) {
                        if (((Integer) RemoteConfig.get("custom_playtime_switch", Integer.class, -1))
                                .intValue() != 1) {
                            RewardController controller = rewardController;
                            controller.videoCompleted = true;
                            if (controller.totalMillis - controller.remainingMillis >= controller.requiredMillis
                                    && !controller.countDownFinished) {
                                controller.finishCountDown();
                            }
                        }
                    }
                }
            };
            player.player.setOnCompletionListener(completionListener);
            videoSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

                @Override
                public final void surfaceCreated(SurfaceHolder holder) {
                    // Creates the wrapped MediaPlayer on first use and binds it to the new holder
                    // each time a surface is created, so the video keeps a display when the
                    // surface is recreated. A failed setDisplay is logged and rethrown.
                    SurfaceMediaPlayerWrapper surfaceWrapper = playerWrapper;
                    if (surfaceWrapper != null) {
                        if (surfaceWrapper.mediaPlayer == null) {
                            try {
                                surfaceWrapper.mediaPlayer = new MediaPlayer();
                            } catch (Exception e) {
                                TapADLogger.e("SurfaceMediaPlayerWrapper: Failed to create MediaPlayer", e);
                            }
                        }
                        try {
                            surfaceWrapper.mediaPlayer.setDisplay(holder);
                        } catch (Exception e) {
                            TapADLogger.e("SurfaceMediaPlayerWrapper: Error setting display", e);
                            throw e;
                        }
                    }
                }

                @Override
                public final void surfaceDestroyed(SurfaceHolder holder) {
                    // Pauses the player when its surface goes away and ignores any error from the
                    // pause.
                    try {
                        VideoPlayer currentPlayer = videoPlayer;
                        if (currentPlayer != null) {
                            currentPlayer.pause();
                        }
                    } catch (Throwable ignore) {}
                }
            });
            // The prepared listener comes from the overridable preparedListener hook, so the
            // landscape screen can supply its own.
            this.videoPlayer.setListeners(preparedListener(info),
                    (mediaPlayer, what, extra) -> onVideoError(mediaPlayer, what, extra),
                    (mediaPlayer, width, height) -> onVideoSizeChanged(mediaPlayer, width, height));
        } catch (Exception e) {
            TapADLogger.e(e.getMessage(), e);
        }
    }

    public final void onAdClick(ActivationEvent event) {
        // Every click reaches the listener first. The rest runs only for ads whose button
        // interactionType is 1, while the reward popup is on screen, and only once, because of the
        // accelerated compareAndSet.
        if (adCallback != null) {
            adCallback.onAdClick(event);
        }
        InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
        if (btnInteractionInfo != null && btnInteractionInfo.interactionType == 1 && rewardPopupDialog != null
                && rewardPopupShown.get() && accelerated.compareAndSet(false, true)) {
            // Clicking while the popup is shown shortens the remaining reward time.
            int clickRewardSeconds = adInfo.getRewardPopupObject().clickRewardSeconds;
            RewardController controller = this.rewardController;
            // Example: clickRewardSeconds 3 gives 3000 ms. With 12000 ms left, the remainder
            // becomes 3000, the old timer is cancelled and the countdown restarts from 3000. With
            // 2000 ms left, the countdown just resumes at its own pace.
            long shortened = clickRewardSeconds * 1000L;
            if (shortened < controller.remainingMillis) {
                controller.remainingMillis = shortened;
                CountDownTimer timer = controller.countDownTimer;
                if (timer != null) {
                    timer.cancel();
                    controller.countDownTimer = null;
                }
                if (controller.countDownTimer == null) {
                    RewardController.RewardCountDownListener listener = controller.listener;
                    if (listener != null) {
                        // The listener is ticked with the shortened remainder first, then a new
                        // timer runs for it.
                        listener.onTick(controller.remainingMillis);
                        (controller.countDownTimer = new RewardCountDownTimer(controller, controller.remainingMillis)).start();
                    }
                }
            } else {
                // The remaining time is already no longer than the shortened one, so the countdown
                // only continues.
                controller.resume();
            }
            // The popup is dismissed after the countdown change, and the speed-up tip is shown.
            // AccelerateTipHider runs on a java.util.Timer thread 1000 ms later.
            RewardPopupDialog dialog = rewardPopupDialog;
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            findViewById(R.id.tapad_accelerate_tip).setVisibility(View.VISIBLE);
            (accelerateTipTimer = new Timer()).schedule(new AccelerateTipHider(this), 1000L);
        }
    }

    public final void pausePlayback(boolean notifyController) {
        // Pauses the player only while it is playing. With notifyController the reward controller
        // also gets PauseEvent, so the countdown stops with the video. onPause passes false after
        // an overlay click.
        VideoPlayer player = this.videoPlayer;
        if (player != null) {
            player.player.isPlaying();
        }
        VideoPlayer currentPlayer = this.videoPlayer;
        if (currentPlayer != null && currentPlayer.player.isPlaying()) {
            this.videoPlayer.pause();
        }
        if (notifyController) {
            RewardController controller = this.rewardController;
            if (controller != null) {
                controller.dispatch(new RewardController.PauseEvent());
            }
        }
    }

    public final boolean tryShowRewardPopup(String source) {
        // Returns false once rewarded. While a shortcut is enabled and no popup is current, it
        // clears shortcutTriggered and popupVisible so showRewardPopup can build a fresh popup
        // after an earlier one.
        RewardController controller = this.rewardController;
        if (controller != null && controller.rewarded) {
            return false;
        }
        if (getShortcutAction(adInfo).enabled && !rewardPopupShown.get() && rewardPopupDialog == null) {
            shortcutTriggered = false;
            popupVisible.set(false);
        }
        boolean shown = showRewardPopup();
        // When the popup is shortcut-style it records the source. If the dialog's root view
        // already exists, the shortcut action runs now; otherwise pendingAction and pendingSource
        // stay set on the dialog. A true result can also come from an already existing popup.
        if (shown) {
            RewardPopupDialog dialog = rewardPopupDialog;
            if (dialog != null && dialog.isShortcutStyle()) {
                dialog.pendingAction = true;
                dialog.pendingSource = source;
                if (dialog.isShortcutStyle() && dialog.rootView != null) {
                    dialog.pendingAction = false;
                    dialog.performAction(dialog.pendingSource);
                }
            }
        }
        return shown;
    }

    @Override
    public final void onRewardClosed() {
        resumePlayback();
    }

    public void viewsInit(AdInfo info) {
        // Must run after setContentView, since every field here comes from findViewById. The
        // paused button and bubble start GONE, and the video surface starts INVISIBLE.
        portraitBannerView = findViewById(R.id.portraitBannerView);
        (pausedButtonLayout = findViewById(R.id.adsControlPausedButtonFrameLayout))
                .setVisibility(View.GONE);
        (pauseBubbleView = findViewById(R.id.adsPopupBubbleView)).setVisibility(View.GONE);
        pausedButtonLayout.setBubbleView(pauseBubbleView);
        volumeImage = findViewById(R.id.volumeImageView);
        soundImageView = findViewById(R.id.newVolumeImageView);
        coverImageView = findViewById(R.id.coverImageView);
        (videoSurfaceView = findViewById(R.id.adsSurfaceView)).setVisibility(View.INVISIBLE);
        rewardCompleteLayout = findViewById(R.id.verticalRewardCompleteRelativeLayout);
        completeBannerView = findViewById(R.id.bottomBannerView);
        skipLayout = findViewById(R.id.rewardSkipLinearLayout);
        countdownTextView = findViewById(R.id.rewardCountDownTimeTextView);
        countdownFrameLayout = findViewById(R.id.rewardCountDownTimeFrameLayout);
        skipDividerView = findViewById(R.id.skipDividerView);
        skipTextView = findViewById(R.id.skipTextView);
        completeBackgroundView = findViewById(R.id.completePageBackgroundImageView);
        NewRewardPortraitBannerView bannerView = portraitBannerView;
        // Without a portrait banner no exposure monitor is made. Both the monitor and the
        // tracker's visibilityCallback call reportVisibility, whose flag keeps it to one event.
        if (bannerView != null) {
            (exposureMonitor = new ExposureMonitor(bannerView, this::reportVisibility))
                    .setTracker(info.tapADTrackerObject.exposureTrackerObject);
            info.tapADTrackerObject.visibilityCallback = this::reportVisibility;
        }
    }

    @Override
    public void onClosed() {
    }

    public final void initVolume(AdInfo info) {
        // An empty or missing video list leaves soundState at its previous value. Otherwise
        // muteStatus 0 means sound on. The icon is set either way and the click listener toggles
        // it.
        List videoInfoList = info.materialInfo.videoInfoList;
        if (videoInfoList != null && videoInfoList.size() > 0) {
            if (info.materialInfo.videoInfoList.get(0).muteStatus == 0) {
                soundState = 1;
            } else {
                soundState = 0;
            }
        }
        soundImageView.setImageResource(soundState == 1 ? R.drawable.tapad_ic_sound_on
                : R.drawable.tapad_ic_sound_off);
        soundImageView.setOnClickListener(view -> onVolumeClick(view));
    }

    /** The ad's banner over the video; the landscape screen binds its own. */
    public void bindBanner(AdInfo info) {
        // Shows and binds the portrait banner with the shared download presenter and
        // actionCallback. The corners are rounded to 12 dp. Example: density 2.75 gives 2.75 * 12
        // + 0.5 = 33.5, truncated to 33 px.
        portraitBannerView.setVisibility(View.VISIBLE);
        portraitBannerView.bindAd(this, info, downloadPresenter, actionCallback);
        int radius = (int) (getResources().getDisplayMetrics().density * 12.0F + 0.5F);
        portraitBannerView.setOutlineProvider(new RoundRectOutline.RoundRectOutlineProvider(radius));
        portraitBannerView.setClipToOutline(true);
    }

    /** The banner whose showing counts as the ad's exposure. */
    public View bannerView() {
        return portraitBannerView;
    }

    public MediaPlayer.OnPreparedListener preparedListener(AdInfo info) {
        // Overridable hook for the player's prepared listener; the portrait screen uses
        // PortraitPreparedListener.
        return new PortraitPreparedListener(this, info);
    }

    public final void initContent(AdInfo info) {
        // Binds both banners but hides the completion page until onFinished. It prefers the cached
        // video file over the first video URL; with neither, videoUrl stays empty.
        bindBanner(info);
        completeBannerView.bind(this, info, downloadPresenter, actionCallback);
        rewardCompleteLayout.setVisibility(View.GONE);
        completeBannerView.setVisibility(View.GONE);
        refreshBanners();
        videoUrl = "";
        String cachedVideoUri = info.cachedVideoUri;
        if (cachedVideoUri != null && cachedVideoUri.length() > 0) {
            videoUrl = info.cachedVideoUri;
        } else {
            List videoInfoList = info.materialInfo.videoInfoList;
            if (videoInfoList != null && videoInfoList.size() > 0) {
                videoUrl = info.materialInfo.videoInfoList.get(0).url;
            }
        }
        List videoInfoList = info.materialInfo.videoInfoList;
        // The cover fades in over 500 ms. When Glide delivers it, the exposure monitor starts, so
        // exposure tracking begins only once something is on screen.
        if (videoInfoList != null && videoInfoList.size() > 0
                && info.materialInfo.videoInfoList.get(0).coverImage != null
                && info.materialInfo.videoInfoList.get(0).coverImage.imageUrl != null) {
            Glide.with(this).load(info.materialInfo.videoInfoList.get(0).coverImage.imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                DataSource dataSource, boolean isFirstResource) {
                            exposureMonitor.start();
                            return false;
                        }
                    }).into(coverImageView);
            coverImageView.setAlpha(0.0F);
            coverImageView.animate().alpha(1.0F).setDuration(500L).setListener(null);
        }
        String url = videoUrl;
        // Without a video URL no player is built. The cover stays shown and the countdown is
        // resumed at once, since no prepared callback will come.
        if (url != null && url.length() > 0) {
            initVideoPlayer(info);
        } else {
            videoSurfaceView.setVisibility(View.GONE);
            coverImageView.setVisibility(View.VISIBLE);
            RewardController controller = this.rewardController;
            if (controller != null) {
                controller.dispatch(new RewardController.ResumeEvent());
            }
            ExposureMonitor monitor = exposureMonitor;
            if (monitor != null) {
                monitor.start();
            }
        }
        // The skip listener is attached last, after the content and the player are set up.
        skipLayout.setOnClickListener(view -> onSkipClick(view));
    }

    public final void reportVisibility() {
        // Sends one visibility event, fixed at 100 percent for 1000 ms, with the pixel,
        // orientation, render type and material type extras. Example: the portrait screen sends
        // render_type "standard_portrait".
        if (adCallback != null && !visibilityReported) {
            visibilityReported = true;
            VisibilityEvent.Builder builder = new VisibilityEvent.Builder();
            builder.visiblePercent = 100;
            builder.durationMillis = 1000L;
            VisibilityEvent.Builder withExtras = builder.extra(0, "visibility_pixels").extra(orientation, "orientation")
                    .extra("standard_" + orientation, "render_type").extra("video", "material_type");
            VisibilityEvent event = new VisibilityEvent(withExtras);
            adCallback.onVisibilityEvent(event);
        }
    }

    public void refreshBanners() {
        // Only banners that are VISIBLE are refreshed and have their avatar video resumed. The
        // complete banner is also rebound when it has flagged a pending rebind.
        NewRewardPortraitBannerView bannerView = portraitBannerView;
        if (bannerView != null && bannerView.getVisibility() == View.VISIBLE) {
            portraitBannerView.refreshButton();
            AvatarSurfaceView avatarView = portraitBannerView.avatarSurfaceView;
            if (avatarView != null) {
                avatarView.resume();
            }
        }
        NewRewardCompleteBannerView completeView = this.completeBannerView;
        if (completeView != null && completeView.getVisibility() == View.VISIBLE) {
            this.completeBannerView.resetAnimation();
            NewRewardCompleteBannerView current = this.completeBannerView;
            AvatarSurfaceView avatarView = current.avatarSurfaceView;
            if (avatarView != null) {
                avatarView.resume();
            }
            if (current.pendingRebind) {
                current.rebind(current.boundActivity, current.boundAdInfo, current.boundPresenter);
            }
        }
    }

    public final void resumePlayback() {
        // Nothing resumes while leaving for the ad, while a close or app-open dialog is up, or
        // while the reward popup exists. In those cases only the pause bubble is hidden.
        if (!leavingForAd && !dialogShowing.get() && !apkOpenDialogShowing && rewardPopupDialog == null) {
            OverlayController controller = overlayController;
            boolean overlayHolding = true;
            if (controller != null) {
                LottieOverlayHost host = controller.overlayHost;
                boolean overlayShowing;
                if (host != null) {
                    LottieOverlayView overlayView = host.overlayView;
                    overlayShowing = overlayView != null && overlayView.shown && !overlayView.hiding;
                } else {
                    overlayShowing = false;
                }
                OverlayConfig config;
                // An overlay holds playback only if it is shown, not hiding, and its config asks
                // to pause on show. Then the player stays paused and only OverlayResumeEvent goes
                // to the controller.
                boolean pausesVideo = overlayShowing && (config = controller.overlayConfig) != null && config.pauseOnShow;
                if (!pausesVideo) {
                    overlayHolding = false;
                }
            } else {
                overlayHolding = false;
            }
            if (overlayHolding) {
                if (resumeEnabled) {
                    RewardController rewardCtrl = this.rewardController;
                    if (rewardCtrl != null) {
                        rewardCtrl.dispatch(new RewardController.OverlayResumeEvent());
                    }
                }
                return;
            }
            // Starts the player only if it is not already playing, and tells the exposure monitor
            // playback has begun. The countdown resumes whenever resumeEnabled is set, even when
            // playOnResume is false.
            if (playOnResume && resumeEnabled) {
                VideoPlayer player = this.videoPlayer;
                if (player != null && !player.player.isPlaying()) {
                    this.videoPlayer.start();
                    ExposureMonitor monitor = exposureMonitor;
                    if (monitor != null) {
                        monitor.onPlaybackStarted();
                    }
                }
            }
            if (resumeEnabled) {
                this.rewardController.dispatch(new RewardController.ResumeEvent());
            }
            return;
        }
        View bubbleView = pauseBubbleView;
        if (bubbleView != null) {
            bubbleView.setVisibility(View.GONE);
        }
    }

    public final synchronized void showCloseDialog() {
        // Synchronized so two close requests cannot both pass the dialog check. Once rewarded,
        // closing needs no confirmation and the screen finishes.
        RewardController controller = this.rewardController;
        if (controller != null && controller.rewarded) {
            finish();
            return;
        }
        // dialogShowing is set before either dialog shows, so resumePlayback stays blocked until
        // the matching dismiss clears it.
        if (!dialogShowing.get() && permissionDialog == null) {
            dialogShowing.compareAndSet(false, true);
            // With popup settings the CloseConfirmDialog is used. It pauses on show, clears
            // dialogShowing on dismiss and then tries to resume.
            if (rewardPopupInfo != null) {
                Dialog dialog = new CloseConfirmDialog(this);
                dialog.setOnShowListener(dialogInterface -> onCloseDialogShown(dialogInterface));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialogInterface) {
                        dialogShowing.set(false);
                        resumePlayback();
                    }
                });
                Window window = dialog.getWindow();
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                return;
            }
            // Without popup settings, playback pauses and the permission dialog fragment offers
            // close, continue and load more.
            pausePlayback(true);
            AdPermissionDialog dialog = AdPermissionDialog.newInstance(new AdPermissionDialog.Callback() {
                @Override
                public final void onClose() {
                    Stub_Standard_Portrait_Activity.this.finish();
                }

                @Override
                public final void onContinue() {
                    ControlPausedButtonFrameLayout layout = pausedButtonLayout;
                    if (layout != null) {
                        layout.setPausedState(false);
                    }
                    if (playOnResume) {
                        resumeEnabled = true;
                    }
                    resumePlayback();
                }

                @Override
                public final void onLoadMore() {
                    // A second load-more press while a request is pending is ignored. With no
                    // listener there is nothing to ask for a next ad, so only a toast is shown.
                    if (closePending) {
                        return;
                    }
                    if (adCallback == null) {
                        Toast.makeText(Stub_Standard_Portrait_Activity.this, "没有更多广告", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // closePending stops onDestroy from sending the close event and dropping the listener,
                    // which the next ad still needs.
                    closePending = true;
                    NextAdRequest request = new NextAdRequest();
                    request.callback = new NextAdRequest.Callback() {
                        private void finishActivity() {
                            Stub_Standard_Portrait_Activity.this.finish();
                        }

                        @Override
                        public final void onLoaded() {
                            VideoPlayer player = videoPlayer;
                            if (player != null) {
                                player.release();
                                videoPlayer = null;
                                playerWrapper = null;
                            }
                            NewRewardPortraitBannerView bannerView = portraitBannerView;
                            AvatarSurfaceView avatarView = bannerView == null ? null : bannerView.avatarSurfaceView;
                            if (avatarView != null) {
                                avatarView.release();
                                bannerView.avatarSurfaceView = null;
                            }
                            DownloadPresenter presenter = bannerView == null ? null : bannerView.stateManager;
                            if (presenter != null) {
                                PortraitDownloadStateListener listener = bannerView.downloadStateListener;
                                if (listener != null) {
                                    presenter.views.remove(listener);
                                    bannerView.downloadStateListener = null;
                                }
                            }
                            completeBannerView.release();
                            new Handler(Looper.getMainLooper()).postDelayed(this::finishActivity, 300L);
                        }

                        @Override
                        public final void onFailed() {
                            Toast.makeText(Stub_Standard_Portrait_Activity.this, "没有更多广告", Toast.LENGTH_SHORT)
                                    .show();
                            closePending = false;
                            AdPermissionDialog currentDialog = permissionDialog;
                            if (currentDialog != null) {
                                currentDialog.noMoreAds = true;
                                currentDialog.loadMoreView.setVisibility(View.GONE);
                            }
                        }
                    };
                    // If the request throws, closePending is cleared and the user sees the
                    // no-more-ads toast.
                    try {
                        adCallback.requestNextAd(request);
                    } catch (Throwable e) {
                        closePending = false;
                        Toast.makeText(Stub_Standard_Portrait_Activity.this, "没有更多广告", Toast.LENGTH_SHORT).show();
                    }
                }
            }, adInfo, false, "");
            // Stored before showing so a second showCloseDialog sees it. The fragment uses the
            // "AdPermissions" tag that onFinished looks up, and any failure to show it is
            // swallowed.
            permissionDialog = dialog;
            try {
                dialog.onDismissAction = () -> onPermissionDialogDismissed();
                dialog.show(getFragmentManager(), "AdPermissions");
            } catch (Exception ignore) {}
        }
    }

    public final boolean showApkOpenDialogIfNeeded() {
        // Returns true only when the dialog was handed to the manager. onResume then skips
        // resumePlayback, and the dialog's onShow pauses while onDismiss resumes. The manager call
        // is synchronized on the shared instance.
        if (dialogShowing.get() || !ApkOpenDialogManager.Holder.instance.canShowApkOpenDialog(this, adInfo)) {
            return false;
        }
        ApkOpenDialogManager manager = ApkOpenDialogManager.Holder.instance;
        AdInfo info = adInfo;
        ApkOpenDialogManager.DialogListener callback = new ApkOpenDialogManager.DialogListener() {
            @Override
            public final void onShow() {
                apkOpenDialogShowing = true;
                pausePlayback(true);
            }

            @Override
            public final void onDismiss() {
                apkOpenDialogShowing = false;
                resumePlayback();
            }
        };
        Runnable runnable = () -> onActivationDialogClick();
        synchronized (manager) {
            manager.showApkOpenDialog(this, info, callback, runnable);
        }
        return true;
    }

    public final void reportExposure() {
        // Needs the exposure view to have a non-zero width and height, or the window to have
        // focus. onCreate can run before layout, so onWindowFocusChanged calls this again.
        if (exposureSent) {
            return;
        }
        View bannerView = bannerView();
        if (bannerView == null) {
            return;
        }
        if (bannerView.getWidth() != 0 && bannerView.getHeight() != 0 || hasWindowFocus()) {
            exposureSent = true;
            AdInfo info = adInfo;
            TapADTrackerObject tapADTrackerObject = info.tapADTrackerObject;
            // An enabled exposure tracker reports with the banner's view info. Otherwise the ad's
            // view monitor URLs and headers are fired instead.
            if (tapADTrackerObject != null) {
                ExposureTrackerObject exposureTracker = tapADTrackerObject.exposureTrackerObject;
                if (exposureTracker != null && exposureTracker.enabled) {
                    exposureTracker.report(exposureTracker.trackInfo, null,
                            ExposureTrackerObject.viewInfo(bannerView));
                    return;
                }
            }
            List<String> viewMonitorUrls = info.viewMonitorUrls;
            List<DynamicHeader> viewMonitorHeaderListWrapper = info.getViewMonitorHeaderListWrapper();
            MonitorReporter.trackEventsWithFilter(viewMonitorUrls, null, viewMonitorHeaderListWrapper);
        }
    }

    public boolean handleOverlayClick() {
        // The click limiter and the finishing check come first. A missing banner makes the click
        // do nothing.
        if (!throttle.allow()) {
            return false;
        }
        if (!isFinishing() && !isDestroyed()) {
            NewRewardPortraitBannerView bannerView = portraitBannerView;
            if (bannerView == null) {
                return false;
            }
            // Marks the click so the onPause that follows leaves the countdown running. The click
            // uses the banner's own ad and state manager, and the banner type decides whether it
            // counts as a native feed ad.
            clickedFromOverlay = true;
            AdType adType = TextUtils.equals(bannerView.type, "NativeFeedAd") ? AdType.NativeFeedAd : null;
            AdInteractionUtils.handleClick(this, bannerView.adInfo, bannerView.stateManager, 0, true, false,
                    adType);
            if (bannerView.eventListener != null) {
                ActivationEvent.Builder builder = new ActivationEvent.Builder(0);
                builder.source = "portrait_banner";
                builder.area = "overlay";
                builder.action = "interaction";
                ActivationEvent event = new ActivationEvent(builder);
                bannerView.eventListener.onEvent(event);
            }
            // The banner's shake sensor is stopped and released, so a shake cannot trigger a
            // second interaction.
            ShakeSensorRegistry timer = bannerView.adTimer;
            if (timer != null) {
                timer.stop();
                timer.release();
            }
            // The result tells the overlay whether a landing page will open for this ad.
            return AdInteractionUtils.shouldOpenLandingPage(this, downloadPresenter, adInfo);
        }
        return false;
    }

    /** The banner's button while the ad offers a shortcut: the shortcut popup. */
    public final boolean handleShortcutClick() {
        return tryShowRewardPopup("portrait_banner");
    }

    public final boolean showRewardPopup() {
        // Returns false without popup settings or while finishing. Only the first caller through
        // popupVisible builds a popup. Later callers get true while a popup is shown or still
        // referenced.
        RewardPopupInfo popupInfo = rewardPopupInfo;
        if (popupInfo == null) {
            return false;
        }
        if (isFinishing()) {
            return false;
        }
        if (popupVisible.compareAndSet(false, true)) {
            String iconUrl = getPopupIconUrl(adInfo);
            ShortcutAction shortcutAction = getShortcutAction(adInfo);
            RewardPopupDialog dialog = new RewardPopupDialog();
            rewardPopupDialog = dialog;
            String trackId = adInfo.trackId;
            RewardPopupContent.Builder builder = new RewardPopupContent.Builder();
            MaterialInfo materialInfo = adInfo.materialInfo;
            builder.title = materialInfo == null ? "" : materialInfo.title;
            builder.description = materialInfo == null ? "" : materialInfo.description;
            builder.iconUrl = iconUrl;
            TrackBackData trackBackData = adInfo.trackBackData;
            // A missing track-back or material falls back to empty text. builder.download is true
            // only for interactionType 1, the same type the onAdClick speed-up checks.
            builder.trackBack = trackBackData != null ? trackBackData.requestId : "";
            InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
            builder.download = btnInteractionInfo != null && btnInteractionInfo.interactionType == 1;
            builder.shortcutAction(shortcutAction);
            builder.interactionType = btnInteractionInfo == null ? 0 : btnInteractionInfo.interactionType;
            List<String> clickMonitorUrls = adInfo.clickMonitorUrls;
            List<DynamicHeader> clickMonitorHeaderListWrapper = adInfo.getClickMonitorHeaderListWrapper();
            // The click monitor URLs are copied into the builder's own list. A null list leaves it
            // empty.
            builder.clickMonitorUrls.clear();
            if (clickMonitorUrls != null) {
                builder.clickMonitorUrls.addAll(clickMonitorUrls);
            }
            builder.clickMonitorHeaders = clickMonitorHeaderListWrapper;
            RewardPopupContent content = new RewardPopupContent(builder);
            RewardPopupInfo currentPopupInfo = rewardPopupInfo;
            dialog.trackId = trackId;
            dialog.content = content;
            dialog.popupInfo = currentPopupInfo;
            // Shortcut popups can be closed at once. Others wait closeDelaySeconds, with negatives
            // clamped to 0. Example: 3 gives 3000 ms and -2 gives 0.
            dialog.closeDelayMillis = dialog.isShortcutStyle() ? 0L
                    : Math.max(currentPopupInfo.closeDelaySeconds, 0) * 1000L;
            rewardPopupDialog.callback = new RewardPopupDialog.Callback() {
                @Override
                public final void onCountdownResume() {
                    // The popup hands control of the countdown back to the controller.
                    rewardController.resume();
                }

                @Override
                public final void onShortcutClick(int type) {
                    // Reports the shortcut tap as an ad click from "shortcut_popup", with
                    // shortcut_click set to true and the click source in the extras.
                    if (adCallback != null) {
                        ActivationEvent.Builder eventBuilder = new ActivationEvent.Builder(type);
                        eventBuilder.source = "shortcut_popup";
                        Boolean clicked = Boolean.TRUE;
                        if (eventBuilder.extras == null) {
                            eventBuilder.extras = new HashMap<>();
                        }
                        eventBuilder.extras.put("shortcut_click", clicked);
                        if (eventBuilder.extras == null) {
                            eventBuilder.extras = new HashMap<>();
                        }
                        eventBuilder.extras.put("shortcut_click_source", "shortcut_popup");
                        ActivationEvent event = new ActivationEvent(eventBuilder);
                        adCallback.onAdClick(event);
                    }
                }

                @Override
                public final void onShown() {
                    // The countdown and skip controls are saved and hidden once per showing.
                    // Pressed, selected and focus states are cleared and the paused button is
                    // hidden, so nothing under the popup stays highlighted or clickable. The video
                    // and the countdown then pause.
                    rewardPopupShown.set(true);
                    if (!savedPopupVisibility) {
                        // Hide the countdown and skip controls while the popup is shown.
                        savedPopupVisibility = true;
                        View frameView = countdownFrameLayout;
                        if (frameView != null) {
                            savedFrameVisibility = frameView.getVisibility();
                            countdownFrameLayout.setVisibility(View.GONE);
                        }
                        View countdownView = countdownTextView;
                        if (countdownView != null) {
                            savedCountdownVisibility = countdownView.getVisibility();
                            countdownTextView.setVisibility(View.GONE);
                        }
                        View skipView = skipLayout;
                        if (skipView != null) {
                            savedSkipVisibility = skipView.getVisibility();
                            skipLayout.setVisibility(View.GONE);
                        }
                        View frame = countdownFrameLayout;
                        if (frame != null) {
                            frame.setPressed(false);
                            frame.setSelected(false);
                            frame.clearFocus();
                        }
                        View countdown = countdownTextView;
                        if (countdown != null) {
                            countdown.setPressed(false);
                            countdown.setSelected(false);
                            countdown.clearFocus();
                        }
                        View skip = skipLayout;
                        if (skip != null) {
                            skip.setPressed(false);
                            skip.setSelected(false);
                            skip.clearFocus();
                        }
                        View sound = soundImageView;
                        if (sound != null) {
                            sound.setPressed(false);
                            sound.setSelected(false);
                            sound.clearFocus();
                        }
                        View skipText = skipTextView;
                        if (skipText != null) {
                            skipText.setPressed(false);
                            skipText.setSelected(false);
                            skipText.clearFocus();
                        }
                        ControlPausedButtonFrameLayout layout = pausedButtonLayout;
                        if (layout != null) {
                            View pausedButton = layout.pausedButton;
                            if (pausedButton != null) {
                                pausedButton.setVisibility(View.GONE);
                                layout.pausedButton.invalidate();
                            }
                            layout.showingPausedButton = false;
                            layout.setPressed(false);
                            layout.setSelected(false);
                        }
                        View bubbleView = pauseBubbleView;
                        if (bubbleView != null) {
                            bubbleView.setVisibility(View.GONE);
                        }
                    }
                    pausePlayback(true);
                    // In state 5 the countdown text is set to the rewarded text even while the
                    // popup is up.
                    if (rewardController.state == 5) {
                        ((TextView) findViewById(R.id.rewardCountDownTimeTextView)).setText("已获得奖励");
                    }
                }

                @Override
                public final void onBannerAction(int action) {
                    completeBannerView.handlePopupAction(Stub_Standard_Portrait_Activity.this, action);
                }

                @Override
                public final void onDismissed() {
                    // Once rewarded, the countdown text shows the rewarded text. Otherwise a shown
                    // shortcut counts as used, and the last whole seconds are written back when
                    // above 0.
                    rewardPopupShown.set(false);
                    RewardController controller = rewardController;
                    if (controller != null && controller.rewarded) {
                        TextView textView = countdownTextView;
                        if (textView != null) {
                            textView.setText("已获得奖励");
                        }
                    } else {
                        if (getShortcutAction(adInfo).enabled) {
                            shortcutTriggered = true;
                        }
                        int seconds = countdownSeconds;
                        if (seconds > 0) {
                            countdownSeconds = seconds;
                            countdownTextView.setText(seconds + " 秒后可获得奖励");
                        }
                    }
                    // The saved visibilities come back, and the save guard is cleared for the next
                    // popup. Press and focus states and the paused button are reset as in onShown.
                    View frameView = countdownFrameLayout;
                    if (frameView != null) {
                        frameView.setVisibility(savedFrameVisibility);
                    }
                    View countdownView = countdownTextView;
                    if (countdownView != null) {
                        countdownView.setVisibility(savedCountdownVisibility);
                    }
                    View skipView = skipLayout;
                    if (skipView != null) {
                        skipView.setVisibility(savedSkipVisibility);
                    }
                    savedPopupVisibility = false;
                    View frame = countdownFrameLayout;
                    if (frame != null) {
                        frame.setPressed(false);
                        frame.setSelected(false);
                        frame.clearFocus();
                    }
                    View countdown = countdownTextView;
                    if (countdown != null) {
                        countdown.setPressed(false);
                        countdown.setSelected(false);
                        countdown.clearFocus();
                    }
                    View skip = skipLayout;
                    if (skip != null) {
                        skip.setPressed(false);
                        skip.setSelected(false);
                        skip.clearFocus();
                    }
                    View sound = soundImageView;
                    if (sound != null) {
                        sound.setPressed(false);
                        sound.setSelected(false);
                        sound.clearFocus();
                    }
                    View skipText = skipTextView;
                    if (skipText != null) {
                        skipText.setPressed(false);
                        skipText.setSelected(false);
                        skipText.clearFocus();
                    }
                    ControlPausedButtonFrameLayout layout = pausedButtonLayout;
                    if (layout != null) {
                        View pausedButton = layout.pausedButton;
                        if (pausedButton != null) {
                            pausedButton.setVisibility(View.GONE);
                            layout.pausedButton.invalidate();
                        }
                        layout.showingPausedButton = false;
                        layout.setPressed(false);
                        layout.setSelected(false);
                    }
                    View bubbleView = pauseBubbleView;
                    if (bubbleView != null) {
                        bubbleView.setVisibility(View.GONE);
                    }
                    // The reference is cleared before resumePlayback, which refuses to resume
                    // while rewardPopupDialog is non-null.
                    rewardPopupDialog = null;
                    resumePlayback();
                }

                @Override
                public final void onCloseClick() {
                    // Once rewarded, closing skips the confirmation; otherwise it goes through
                    // showCloseDialog.
                    if (rewardController.rewarded) {
                        finish();
                        return;
                    }
                    showCloseDialog();
                }

                @Override
                public final void onRewardStateCheck() {
                    // Writes the rewarded text when the controller has reached state 5 by the time
                    // the popup asks.
                    if (rewardController.state == 5) {
                        ((TextView) findViewById(R.id.rewardCountDownTimeTextView)).setText("已获得奖励");
                    }
                }
            };
            // The popup is a support fragment added by tag. commitAllowingStateLoss avoids an
            // exception when the state has already been saved, for example when a tick arrives
            // while the screen is in the background.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(rewardPopupDialog, "dirichlet_reward_remind");
            transaction.commitAllowingStateLoss();
            return true;
        }
        return rewardPopupShown.get() || rewardPopupDialog != null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen as the current activity through a WeakReference, so the tracker
        // does not hold it after it is destroyed.
        AppLifecycleTracker.getInstance().currentActivity = new WeakReference<>(this);
        Bundle extras = getIntent().getExtras();
        // Each required input (the extras, the "data" ad, the "request" and the "c_id" id)
        // finishes the screen when missing, before any layout is set.
        if (extras == null) {
            finish();
            return;
        }
        AdInfo info = extras.getParcelable("data");
        if (info == null) {
            finish();
            return;
        }
        adInfo = info;
        if ((adRequest = extras.getParcelable("request")) == null) {
            finish();
            return;
        }
        if ((requestId = extras.getInt("c_id", Integer.MIN_VALUE)) == Integer.MIN_VALUE) {
            finish();
            return;
        }
        MaterialInfo materialInfo = info.materialInfo;
        boolean shortcutEnabled = false;
        if (materialInfo != null) {
            List videoInfoList = materialInfo.videoInfoList;
            if (videoInfoList != null && videoInfoList.size() > 0) {
                ImageInfo coverImage = info.materialInfo.videoInfoList.get(0).coverImage;
                if (coverImage != null) {
                    // Portrait is kept when the cover size is unknown or not positive, or when it
                    // is not wider than tall. Example: 1080x1920 picks the vertical layout and
                    // 1920x1080 the horizontal one.
                    int width = coverImage.width;
                    int height = coverImage.height;
                    isPortrait = width <= 0 || height <= 0 || width <= height;
                }
            }
        }
        setContentView(isPortrait ? R.layout.tapad_activity_new_reward_portrait_material_vertical
                : R.layout.tapad_activity_new_reward_portrait_material_horizontal);
        resumeEnabled = true;
        // The listener registered under requestId is required; without one there is nowhere to
        // send events.
        this.adCallback = AdEventHub.listeners.get(requestId);
        if (this.adCallback == null) {
            finish();
            return;
        }
        // At least one video entry is required; every later step reads the first one.
        if (info.materialInfo.videoInfoList.size() == 0) {
            finish();
            return;
        }
        // Views must be found before the presenter, the controller and the content bind to them.
        viewsInit(info);
        DownloadPresenter presenter = new DownloadPresenter(this, new PortraitDownloadCallback(this, info), null,
                AdType.RewardedAd);
        downloadPresenter = presenter;
        // buttonState and notifyAdReady are set up from the same presenter that both banners are
        // later bound with.
        buttonState = new InteractionButtonState(this, presenter, info);
        presenter.notifyAdReady(info);
        int durationMillis = info.incentiveTime * 1000;
        AdRequest request = adRequest;
        if (((Integer) RemoteConfig.get("custom_playtime_switch", Integer.class, -1)).intValue() == 1
                && durationMillis < 30000) {
            // Only when looping playback is switched on remotely and the reward time is under 30
            // s, the duration is multiplied up to at least 30 s. Example: 7000 ms needs
            // ceil(30000/7000) = 5, giving 35000. A zero duration gives an infinite quotient that
            // casts to Integer.MAX_VALUE, and the duration stays 0.
            int multiplier = (int) Math.ceil(30000.0F / durationMillis);
            if (multiplier > 0) {
                durationMillis *= multiplier;
            }
        }
        // The controller gets the possibly stretched duration but the unstretched AdRequest. It
        // must exist before initVolume and initContent, since initContent may dispatch ResumeEvent
        // to it.
        this.rewardController = new RewardController(this, countDownListener, durationMillis, request, info,
                TapAdManager.get().tapAdConfig);
        initVolume(info);
        // Only with a notification config is the in-screen notification filled with the popup
        // icon, title and description. Its icon is rounded to 18 dp and it is placed at the
        // configured top margin.
        if (info.getNotificationConfig() != null) {
            RewardConfig notificationConfig = info.getNotificationConfig();
            NotificationFrameLayout notificationLayout = findViewById(
                    R.id.tapad_reward_notification_container);
            MaterialInfo notificationMaterial = info.materialInfo;
            String title = notificationMaterial == null ? "" : notificationMaterial.title;
            String description = notificationMaterial != null ? notificationMaterial.description : "";
            String iconUrl = getPopupIconUrl(info);
            RewardNotificationListener notificationListener = new RewardNotificationListener(this);
            notificationLayout.config = notificationConfig;
            notificationLayout.listener = notificationListener;
            ImageView iconView = notificationLayout.findViewById(R.id.tapad_reward_popup_notification_icon);
            int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0F,
                    iconView.getResources().getDisplayMetrics());
            RequestBuilder<Drawable> iconRequest = Glide.with(iconView).load(iconUrl);
            int placeholder = R.drawable.tapad_app_icon_default;
            iconRequest.placeholder(placeholder).error(placeholder).apply(RequestOptions.bitmapTransform(new RoundedCorners(radius))).into(iconView);
            ((TextView) notificationLayout.findViewById(R.id.tapad_reward_popup_notification_title)).setText(title);
            ((TextView) notificationLayout.findViewById(R.id.tapad_reward_popup_notification_desc)).setText(description);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) notificationLayout
                    .getLayoutParams();
            layoutParams.topMargin = DisplayUtils.dpToPx(notificationConfig.topMarginDp);
            notificationLayout.setLayoutParams(layoutParams);
            // The view is set GONE right before show() is called on it.
            notificationLayout.setVisibility(View.GONE);
            notificationLayout.show();
        }
        initContent(info);
        // Popup settings are read after initContent. Until then showRewardPopup returns false and
        // the close dialog takes the permission path.
        rewardPopupInfo = info.getRewardPopupObject();
        // In controller state 1 the skip text and divider start hidden; onTick shows them later.
        if (this.rewardController.state == 1) {
            skipTextView.setVisibility(View.GONE);
            skipDividerView.setVisibility(View.GONE);
        }
        AdEventHub.AdEventListener callback = this.adCallback;
        // The show event carries the same render_type and orientation in both params and extras.
        // Example: the portrait screen sends "standard_portrait" and "portrait", with
        // material_type "video".
        AdShowEvent.Builder showBuilder = new AdShowEvent.Builder();
        showBuilder.params.put("render_type", "standard_" + orientation);
        showBuilder.params.put("orientation", orientation);
        showBuilder.extras.put("render_type", "standard_" + orientation);
        showBuilder.extras.put("orientation", orientation);
        showBuilder.extras.put("material_type", "video");
        callback.onAdShow(new AdShowEvent(showBuilder));
        RewardPopupInfo popupInfo = rewardPopupInfo;
        // Only popup style 5 gets an entry view. The shortcut applies when no reward has been
        // given, the ad has an enabled shortcut and it has not been used. The entry is built when
        // that holds or a button interaction exists, and gets a listener only if the factory
        // returns a view.
        if (popupInfo != null && popupInfo.style == 5) {
            AdInfo currentInfo = adInfo;
            if (currentInfo != null) {
                RewardController controller = this.rewardController;
                if ((controller == null || !controller.rewarded) && getShortcutAction(currentInfo).enabled
                        && !shortcutTriggered) {
                    shortcutEnabled = true;
                }
                if (shortcutEnabled || adInfo.btnInteractionInfo != null) {
                    View entryView = ShortcutEntryFactory.create(this, adInfo, shortcutEnabled);
                    if (entryView != null) {
                        entryView.setOnClickListener(new ShortcutEntryClickListener(this, entryView, shortcutEnabled));
                    }
                }
            }
        }
        // First exposure attempt. It succeeds here only if the banner already has a size or the
        // window has focus.
        reportExposure();
    }

    @Override
    public void onDestroy() {
        // The tip timer is cancelled so AccelerateTipHider does not run after teardown.
        Timer timer = this.accelerateTipTimer;
        if (timer != null) {
            timer.cancel();
        }
        OverlayController controller = overlayController;
        if (controller != null) {
            controller.dismiss();
            overlayController = null;
        }
        // The close event and the listener cleanup are skipped while the next ad is being loaded,
        // because that ad reuses them.
        if (adCallback != null && !closePending) {
            adCallback.onAdClose(null);
        }
        int id = requestId;
        if (id != Integer.MIN_VALUE && !closePending) {
            AdEventHub.listeners.remove(id);
        }
        requestId = Integer.MIN_VALUE;
        adCallback = null;
        // The player is released and both player fields cleared, so a late callback that checks
        // the fields finds nothing to pause.
        VideoPlayer player = this.videoPlayer;
        if (player != null) {
            player.release();
            this.videoPlayer = null;
            playerWrapper = null;
        }
        // The banner's avatar player is released and its download listener is removed from the
        // presenter's views, so the presenter stops notifying this banner.
        NewRewardPortraitBannerView bannerView = portraitBannerView;
        if (bannerView != null) {
            AvatarSurfaceView avatarView = bannerView.avatarSurfaceView;
            if (avatarView != null) {
                avatarView.release();
                bannerView.avatarSurfaceView = null;
            }
            DownloadPresenter presenter = bannerView.stateManager;
            if (presenter != null) {
                PortraitDownloadStateListener listener = bannerView.downloadStateListener;
                if (listener != null) {
                    presenter.views.remove(listener);
                    bannerView.downloadStateListener = null;
                }
            }
        }
        NewRewardCompleteBannerView completeView = this.completeBannerView;
        if (completeView != null) {
            completeView.release();
        }
        // Both the download presenter and the reward controller get a DestroyEvent just before
        // super.onDestroy.
        DownloadPresenter presenter = this.downloadPresenter;
        if (presenter != null) {
            presenter.dispatchEvent(new DestroyEvent());
        }
        RewardController rewardCtrl = this.rewardController;
        if (rewardCtrl != null) {
            rewardCtrl.dispatch(new DestroyEvent());
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is consumed, so it does not close the ad. Other keys return false without
        // going to super.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void onPause() {
        // After an overlay click the countdown keeps running while the app is left; otherwise
        // PauseEvent stops it too. The shake sensors of both banners are released and their avatar
        // videos paused.
        pausePlayback(!clickedFromOverlay);
        NewRewardPortraitBannerView bannerView = portraitBannerView;
        if (bannerView != null) {
            ShakeSensorRegistry timer = bannerView.adTimer;
            if (timer != null) {
                timer.stop();
                timer.release();
            }
            AvatarSurfaceView avatarView = bannerView.avatarSurfaceView;
            if (avatarView != null) {
                avatarView.pause();
            }
        }
        NewRewardCompleteBannerView completeView = this.completeBannerView;
        if (completeView != null) {
            ShakeSensorRegistry timer = completeView.adTimer;
            if (timer != null) {
                timer.stop();
                timer.release();
            }
            AvatarSurfaceView avatarView = completeView.avatarSurfaceView;
            if (avatarView != null) {
                avatarView.pause();
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The overlay is built once, when none exists, the ad is known, and either a dialog is
        // showing or the app-open dialog cannot be shown. Popup style 5 gets none.
        if (overlayController == null && adInfo != null
                && (dialogShowing.get() || !ApkOpenDialogManager.Holder.instance.canShowApkOpenDialog(this, adInfo))) {
            RewardPopupInfo popupInfo = rewardPopupInfo;
            if (popupInfo == null || popupInfo.style != 5) {
                try {
                    // Only ads with overlay animation data get one. It uses the existing overlay
                    // container, or the container inflated from its ViewStub, and otherwise leaves
                    // the builder's default. Any exception is dropped and the screen continues
                    // without an overlay.
                    if (adInfo.getLottieOverlayJson() != null) {
                        View view = findViewById(R.id.tapad_overlay_container);
                        ViewGroup group;
                        if (!(view instanceof ViewGroup)) {
                            View stubView = findViewById(R.id.tapad_overlay_stub);
                            if (stubView instanceof ViewStub) {
                                view = ((ViewStub) stubView).inflate();
                                if (view instanceof ViewGroup) {
                                    group = (ViewGroup) view;
                                } else {
                                    group = null;
                                }
                            } else {
                                group = null;
                            }
                        } else {
                            group = (ViewGroup) view;
                        }
                        OverlayController.Builder builder = new OverlayController.Builder(this);
                        builder.scene = "rewarded";
                        builder.setAdInfo(adInfo);
                        // Overlay taps go to handleOverlayClick, whose result tells the overlay
                        // whether a landing page opens.
                        builder.clickHandler = this::handleOverlayClick;
                        if (group != null) {
                            builder.container = group;
                        }
                        overlayController = builder.build().show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
        // The overlay-click flag lasts only until the screen returns. Playback resumes here unless
        // the app-open dialog is shown, since its own dismiss resumes playback.
        clickedFromOverlay = false;
        if (!showApkOpenDialogIfNeeded()) {
            resumePlayback();
        }
        // Banners are refreshed every time the screen returns, restarting their buttons and avatar
        // videos.
        refreshBanners();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus retries exposure, which hasWindowFocus now lets through.
        if (hasFocus) {
            reportExposure();
        }
    }

    /**
     * An inner class so it can read the activity's popup settings, controller and shortcut state,
     * and finish the activity from its close button.
     */
    public final class CloseConfirmDialog extends Dialog {
        public CloseConfirmDialog(Context context) {
            super(context);
            setupViews();
        }

        private void onCloseClick(View view) {
            dismiss();
            Stub_Standard_Portrait_Activity.this.finish();
        }

        private void onContinueClick(View view) {
            dismiss();
        }

        public final void setupViews() {
            Stub_Standard_Portrait_Activity activity = Stub_Standard_Portrait_Activity.this;
            RewardPopupInfo popupInfo = activity.rewardPopupInfo;
            int style;
            // Without popup settings style 1 is used. Style 2 and style 3 each have their own
            // layout. Every other style uses the default layout, which moves to the top of the
            // screen in portrait.
            if (popupInfo == null) {
                style = 1;
            } else {
                style = popupInfo.style;
            }
            RewardController controller = activity.rewardController;
            // Offers the shortcut only when no reward has been given, the ad's shortcut is enabled
            // and it has not already been used. A null controller counts as not rewarded.
            boolean showShortcut = !(controller != null && controller.rewarded
                    || !Stub_Standard_Portrait_Activity.getShortcutAction(activity.adInfo).enabled
                    || activity.shortcutTriggered);
            Window window = getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // The screen behind the dialog is dimmed to 40 percent.
                window.setDimAmount(0.4F);
                window.getDecorView().setSystemUiVisibility(5894);
            }
            if (style == 2) {
                setContentView(R.layout.tapad_reward_close_dialog_ylh_a);
            } else if (style != 3) {
                setContentView(R.layout.tapad_reward_close_dialog_csj);
                if (window != null) {
                    try {
                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        }
                    } catch (Exception ignore) {}
                }
            } else {
                setContentView(R.layout.tapad_reward_close_dialog_ylh_b);
            }
            if (showShortcut) {
                CloseDialogShortcutBinder.bind(this, style);
            }
            // Close dismisses the dialog and finishes the activity. Continue only dismisses; the
            // dismiss listener set in showCloseDialog then clears dialogShowing and resumes.
            findViewById(R.id.tapad_reward_dialog_close).setOnClickListener(view -> onCloseClick(view));
            findViewById(R.id.tapad_reward_dialog_continue).setOnClickListener(view -> onContinueClick(view));
            // Only layouts that contain an icon view get the app icon, rounded to 16 dp. With no
            // icon, an empty URL is passed to Glide.
            ImageView iconView = findViewById(R.id.tapad_reward_dialog_close_icon);
            if (iconView != null) {
                int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        iconView.getResources().getDisplayMetrics());
                RequestManager requestManager = Glide.with(iconView);
                AppInfo appInfo = Stub_Standard_Portrait_Activity.this.adInfo.appInfo;
                ImageInfo icon;
                String imageUrl;
                if (appInfo != null && (icon = appInfo.appIconImage) != null) {
                    imageUrl = icon.imageUrl;
                } else {
                    imageUrl = "";
                }
                requestManager.load(imageUrl).apply(RequestOptions.bitmapTransform(new RoundedCorners(radius))).into(iconView);
            }
        }
    }
}
