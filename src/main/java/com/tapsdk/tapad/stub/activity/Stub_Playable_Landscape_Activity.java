/*
 * Runs a landscape playable rewarded ad. onCreate reads the ad data, the request and a cache id
 * from the intent extras, then looks up the listener registered under that id in AdEventHub, and
 * finishes early if any of these is missing. initPlayableViews then wires a loading page, an MRAID
 * web view, a drawer, a compliance view, a DownloadPresenter and an AdTimerController. The web
 * view's ready, end, render-failure and install callbacks drive the show, complete, skip-shown and
 * exposure reports; boolean flags that are set before each call and never reset keep every
 * listener callback to at most one call. The skip button, the abort dialog and the app-open dialog
 * pause and resume the timer with PauseEvent and ResumeEvent, and onDestroy sends the close event,
 * unregisters the listener and tears down the web view, presenter and timer.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ShakeSensorRegistry;
import com.tapsdk.tapad.internal.ui.views.banner.NewRewardCompleteBannerView;
import com.tapsdk.tapad.internal.ui.views.compliance.ComplianceView;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.internal.ui.views.playable.PlayableCompleteView;
import com.tapsdk.tapad.internal.ui.views.playable.PlayableDrawerInteractionView;
import com.tapsdk.tapad.internal.ui.views.playable.PlayableLoadingPageView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.ApkOpenDialogManager;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.ActivityTracker;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.GameCallback;
import com.tapsdk.tapad.ActivationEvent;
import com.tapsdk.tapad.DestroyEvent;
import com.tapsdk.tapad.AdTimerController;
import com.tapsdk.tapad.FeedbackConfig;
import com.tapsdk.tapad.ExposureMonitor;
import com.tapsdk.tapad.RewardStates;
import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.AdShowEvent;
import com.tapsdk.tapad.VisibilityEvent;
import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.AdPermissionDialog;
import com.tapsdk.tapad.AdEventHub;
import com.tapsdk.tapad.PlayableLandscapeProgressListener;
import com.tapsdk.tapad.PlayableLandscapeTimerListener;
import com.tapsdk.tapad.H5MraidEventTracker;

import java.util.Map;

/**
 * 横版试玩广告视图
 */
public class Stub_Playable_Landscape_Activity extends Activity {
    // Extra data
    public AdInfo adInfo = null;
    /**
     * Required by onCreate; passed to the timer listener and to the AdTimerController as they are
     * built.
     */
    public AdRequest adRequest;
    /**
     * Taken from AdEventHub.listeners by adCacheId. Every callback site checks it for null first.
     * It is volatile so that a write is seen by reads on other threads.
     */
    public volatile AdEventHub.AdEventListener eventListener;
    /**
     * Integer.MIN_VALUE is the "no id" sentinel. onCreate finishes when the extra is absent.
     * onDestroy removes the hub entry only for a real id and then resets the field, so the removal
     * happens once.
     */
    public int adCacheId = Integer.MIN_VALUE;
    /**
     * True while the abort dialog is open. It blocks a second abort dialog and the app-open
     * dialog, and resumePlayback clears it when the dialog is dismissed.
     */
    public boolean exitShowing = false;

    /**
     * Holds the countdown text; its text is set once in initPlayableViews from incentiveTime.
     */
    public FrameLayout countDownLayout;
    public TextView countDownText;
    /**
     * Built in initPlayableViews after the web view callbacks are installed. onInstall treats a
     * null presenter the same as a download status other than 2 and opens the drawer.
     */
    public DownloadPresenter downloadPresenter;
    /**
     * Its integer state is read directly: 1 is moved to 2 by the web view callbacks, 2 and 3 pick
     * the skip branch, and 3 also gates the complete-view work in onPause and onResume.
     */
    public AdTimerController playStateController;
    /**
     * Handed to the drawer so that drawer clicks reach the listener as onAdClick through
     * sendActivationEvent.
     */
    public final ActionCallback eventCallback = this::sendActivationEvent;

    // visibility report guard
    public boolean visibilityReported = false;

    /**
     * Its icon is switched between the sound-on and sound-off drawables each time soundState is
     * changed by the button or by the web view's mute listener.
     */
    public ImageView volumeImage;
    public View skipDivider;
    public View skipPlaceHolder;
    public View volumePlaceHolder;
    /**
     * Starts hidden when renderStyles.style is 0. onRenderFail shows it and sets its label to
     * skip, or to close in state 3.
     */
    public TextView skipText;
    /**
     * Looked up in initPlayableViews; the loading page is added to it and later removed from it.
     */
    public RelativeLayout rootLayout;

    // the sound status, 0 => off, 1 => on.
    public int soundState = 0;
    // call back status, prevent duplicate call back.
    public volatile boolean skipShownSent = false;
    /**
     * Set by onGameEnd just before onVideoComplete, so the completion reaches the listener at most
     * once.
     */
    public volatile boolean completeCallbackSent = false;
    /**
     * Shared by onGameReady and onGameEnd so that only the first of them reports the show.
     * sendCloseEvent also needs it, so no close is delivered for an ad that was never shown.
     */
    public volatile boolean showCallbackSent = false;
    /**
     * Set only when a close is actually delivered to the listener; a close dropped for lack of a
     * show leaves it false.
     */
    public boolean closeCallbackSent = false;

    /**
     * Non-null while the abort dialog exists; resumePlayback clears it on dismissal.
     */
    public AdPermissionDialog permissionDialog = null;

    //广告播放时长的loading界面
    public PlayableLoadingPageView loadingView;

    /**
     * Kept hidden until onGameReady makes it visible and binds it.
     */
    public PlayableDrawerInteractionView drawerView;
    /**
     * Bound with the activity and ad in onGameReady and again in onGameEnd.
     */
    public ComplianceView complianceView;

    //激励奖励完成界面
    public PlayableCompleteView completeView;
    //试玩Web view界面
    public MRAIDWebView webView;
    //广告曝光监听器
    public ExposureMonitor exposureMonitor;

    /**
     * 创建AdShowEvent对象，并添加render_type属性值为playable_landscape字段
     *
     * @return 事件对象
     */
    public static AdShowEvent createShowEvent(Stub_Playable_Landscape_Activity activity) {

        // Fixed extras describe the placement; params come from the web view when it has any.
        AdShowEvent.Builder builder = new AdShowEvent.Builder();
        builder.adType = AdType.RewardedAd;
        builder.extras.put("render_type", "playable_landscape");
        builder.extras.put("orientation", "landscape");
        builder.extras.put("material_type", "webview");
        // A null web view gives null here, which takes the else branch below.
        Map<String, Object> extra = activity.webView != null ? activity.webView.getPlayableAdShownParams() : null;
        // Example: a web view map of {a=1, b=null} copies only a=1 into params, and render_type is
        // then not added. An empty or null map gives params of just
        // render_type=playable_landscape.
        if (extra != null && !extra.isEmpty()) {
            for (Map.Entry<String, Object> entry : extra.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.params.put(entry.getKey(), entry.getValue());
                }
            }
        } else {
            builder.params.put("render_type", "playable_landscape");
        }
        return new AdShowEvent(builder);
    }

    /**
     * 跳过按钮点击事件
     *
     * @param view 视图对象
     */
    private void onSkipClicked(View view) {
        // Stays true unless the close branch runs. As a result, onSkippedVideo fires both after
        // the timer is finished and when the abort dialog is shown.
        boolean abort = true;

        // With style 0 the skip button starts hidden, so this branch is reached only after
        // onRenderFail reveals it. This branch compares state 2 directly; the other branch asks
        // DownloadStateChecker.isState instead.
        if (this.adInfo.renderStyles != null && this.adInfo.renderStyles.style == 0){
            if (this.playStateController.state == 2) {
                // finish the timer.
                this.playStateController.finish();
            } else if (this.playStateController.state == 3 && this.playStateController.timerStarted) {
                // ad is complete state, send the end event.
                FeedbackConfig.Builder builder = new FeedbackConfig.Builder().putExtra("landscape", "playable_type");
                // Adds the reward_state extra, named by RewardStates.typeName, for any non-zero
                // state; in this branch the state is 3.
                if (this.playStateController != null && this.playStateController.state != 0)
                    builder.putExtra(RewardStates.typeName(this.playStateController.state), "reward_state");
                builder.primaryLabel = "skip";
                builder.closeLabel = "user_initiated";
                FeedbackConfig event = new FeedbackConfig(builder);
                // This close is dropped if the show callback never fired. The finish below leads
                // to onDestroy, whose own sendCloseEvent(null) then returns early because the flag
                // is already set.
                sendCloseEvent(event);
                this.finish();

                abort = false;
            } else {
                // abort the ad, we need to prompt user.
                showAbortDialog();
            }
        }else {
            // Same flow as the style-0 branch, except the first check goes through
            // DownloadStateChecker.isState(2, state).
            if (DownloadStateChecker.isState(2, this.playStateController.state)) {
                // finish the timer.
                this.playStateController.finish();
            } else if (this.playStateController.state == 3 && this.playStateController.timerStarted) {
                // ad is complete state, send the end event.
                FeedbackConfig.Builder builder = new FeedbackConfig.Builder().putExtra("landscape", "playable_type");
                if (this.playStateController != null && this.playStateController.state != 0)
                    builder.putExtra(RewardStates.typeName(this.playStateController.state), "reward_state");
                builder.primaryLabel = "skip";
                builder.closeLabel = "user_initiated";
                FeedbackConfig event = new FeedbackConfig(builder);
                sendCloseEvent(event);
                this.finish();

                abort = false;
            } else {
                // abort the ad, we need to prompt user.
                showAbortDialog();
            }
        }

        // call back.
        if (abort && this.eventListener != null) {
            // Reached in the timer-finish and abort-dialog cases, but not after a close.
            this.eventListener.onSkippedVideo();
        }
    }

    /**
     * 继续播放
     */
    private void resumePlayback() {
        // Runs as the abort dialog's onDismissAction. Clearing both guards lets showAbortDialog
        // open a dialog again later.
        this.permissionDialog = null;
        exitShowing = false;

        // resume the timer state.
        if (this.playStateController != null) {
            // Restarts the timer after the dialog is gone; the controller may still be null if
            // dismissal happens before initPlayableViews has built it.
            this.playStateController.handleEvent(new AdTimerController.ResumeEvent());
        }
    }

    /**
     * 音量按钮窗口操作
     *
     * @param view 视图对象
     */
    private void onVolumeClicked(View view) {
        // Flips soundState between 0 (muted) and 1 (on).
        if (this.soundState == 0) {
            this.soundState = 1;
        } else {
            this.soundState = 0;
        }

        // update the sound state.
        if (this.soundState == 1) {
            // Pushes the new mute state into the page's window.forceMuted; the script result is
            // ignored because the callback is null.
            if (this.webView != null) {
                this.webView.evaluateJavascript("window.forceMuted(false);", null);
            }
        } else {
            if (this.webView != null) {
                this.webView.evaluateJavascript("window.forceMuted(true);", null);
            }
        }
        // Keeps the icon in step with soundState after every toggle.
        this.volumeImage.setImageResource(this.soundState == 1 ? R.drawable.tapad_ic_sound_on : R.drawable.tapad_ic_sound_off);
    }

    /**
     * 发送激活弹窗事件
     */
    private void showActivationDialog() {
        // The 0 builder argument and the activation_dialog source mark this click; it is passed to
        // the app-open dialog as its activation action.
        ActivationEvent.Builder builder = new ActivationEvent.Builder(0);
        builder.source = "activation_dialog";
        ActivationEvent event = new ActivationEvent(builder);
        this.sendActivationEvent(event);
    }

    /**
     * 初始化加载界面试玩界面视图
     */
    public final void initPlayableViews() {

        //响应加载界面loading显示
        this.loadingView = new PlayableLoadingPageView(this, 1);
        // MATCH_PARENT in both directions lets the loading page cover the whole layout while the
        // game loads.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.rootLayout = findViewById(R.id.rootRelativeLayout);
        // Added last, so it is drawn above the layout's existing children.
        this.rootLayout.addView(this.loadingView, layoutParams);
        this.loadingView.setup(this.adInfo, this, new PlayableLoadingPageView.Callback() {
            @Override
            public boolean isMuted() {
                // The loading page reads mute from soundState on demand: 0 means muted.
                return Stub_Playable_Landscape_Activity.this.soundState == 0;
            }

            @Override
            public void onDismiss() {
                // Removes the loading page from whatever parent holds it; the null check keeps a
                // second dismissal, or a removal already done by onGameEnd, from failing.
                if (Stub_Playable_Landscape_Activity.this.loadingView.getParent() != null) {
                    ViewGroup parent = (ViewGroup) Stub_Playable_Landscape_Activity.this.loadingView.getParent();
                    parent.removeView(Stub_Playable_Landscape_Activity.this.loadingView);
                }
            }

            @Override
            public void onClose() {
                // Closing from the loading page goes through the abort dialog, which pauses the
                // timer first.
                Stub_Playable_Landscape_Activity.this.showAbortDialog();
            }

            @Override
            public void onToggleSound() {
                // Only flips soundState. Unlike onVolumeClicked, it neither calls forceMuted nor
                // changes the icon.
                Stub_Playable_Landscape_Activity.this.soundState = Stub_Playable_Landscape_Activity.this.soundState == 0 ? 1 : 0;
            }
        });

        this.completeView = findViewById(R.id.playableCompleteView);
        this.webView = findViewById(R.id.playableMRAIDWebView);
        // Uses the same render type that createShowEvent puts into the show event.
        this.webView.setPlayableTrackingRenderType("playable_landscape");
        // The H5 tracker is attached only when trackBackData exists, using its requestId and the
        // ad's trackId.
        if (this.adInfo != null && this.adInfo.trackBackData != null)
            this.webView.setEventTracker(new H5MraidEventTracker(this.adInfo.trackBackData.requestId, this.adInfo.trackId, "Playable"));

        // Loads only the first HTML entry's url; with no entries, nothing is loaded.
        if (this.adInfo != null && this.adInfo.materialInfo != null && this.adInfo.materialInfo.htmlInfoList != null && this.adInfo.materialInfo.htmlInfoList.size() > 0) {
            String url = this.adInfo.materialInfo.htmlInfoList.get(0).url;
            this.webView.loadUrl(url);
        }
        //试玩生命周期回调
        this.webView.setGameLifeCircleInterface(new GameCallback() {

            // Each callback below posts its body to the UI thread because it touches views and the
            // shared flags.
            @Override
            public void onRenderFail() {
                // 显示跳过按钮
                Stub_Playable_Landscape_Activity.this.runOnUiThread(() -> {

                    // call back if needed.
                    if (Stub_Playable_Landscape_Activity.this.eventListener != null && !Stub_Playable_Landscape_Activity.this.skipShownSent) {
                        // The flag is set before the call, so a second render failure will not
                        // repeat onSkipShown.
                        Stub_Playable_Landscape_Activity.this.skipShownSent = true;
                        Stub_Playable_Landscape_Activity.this.eventListener.onSkipShown();
                    }

                    // Moves state 1 to 2; the style-0 branch of onSkipClicked answers state 2 by
                    // finishing the timer instead of opening the abort dialog.
                    if (Stub_Playable_Landscape_Activity.this.playStateController.state == 1) {
                        Stub_Playable_Landscape_Activity.this.playStateController.state = 2;
                    }

                    // update UI
                    if (Stub_Playable_Landscape_Activity.this.playStateController.state != 3) {
                        // The label is skip in every state except 3, where it reads close.
                        Stub_Playable_Landscape_Activity.this.skipText.setText(R.string.tapad_btn_skip);
                    } else {
                        Stub_Playable_Landscape_Activity.this.skipText.setText(R.string.tapad_btn_close);
                    }
                    // Reveals the skip controls even when style 0 hid them in initPlayableViews,
                    // and hides the volume placeholder in their place.
                    Stub_Playable_Landscape_Activity.this.skipText.setVisibility(View.VISIBLE);
                    Stub_Playable_Landscape_Activity.this.skipDivider.setVisibility(View.VISIBLE);
                    Stub_Playable_Landscape_Activity.this.volumePlaceHolder.setVisibility(View.GONE);
                });
            }

            // Game end also reports the show if onGameReady never did, then reports completion and
            // finishes the timer.
            @Override
            public void onGameEnd() {
                //表示试玩已完成
                Stub_Playable_Landscape_Activity.this.runOnUiThread(() -> {
                    //发送曝光数据或者事件等: the show and its monitors once, whichever of ready or end comes first
                    boolean firstShow = !Stub_Playable_Landscape_Activity.this.showCallbackSent;
                    // firstShow is captured before the flag flips, so the exposure report below
                    // uses the same once-only gate. Example: if ready runs first, end sees
                    // firstShow false and sends no second exposure. If the listener is null, the
                    // flag stays false and a later callback can report again.
                    if (Stub_Playable_Landscape_Activity.this.eventListener != null && !Stub_Playable_Landscape_Activity.this.showCallbackSent) {
                        Stub_Playable_Landscape_Activity.this.showCallbackSent = true;
                        Stub_Playable_Landscape_Activity.this.eventListener.onAdShow(Stub_Playable_Landscape_Activity.createShowEvent(Stub_Playable_Landscape_Activity.this));
                    }

                    // Completion is sent once, no matter how many times the game ends.
                    if (Stub_Playable_Landscape_Activity.this.eventListener != null && !Stub_Playable_Landscape_Activity.this.completeCallbackSent) {
                        Stub_Playable_Landscape_Activity.this.completeCallbackSent = true;
                        Stub_Playable_Landscape_Activity.this.eventListener.onVideoComplete();
                    }

                    // start monitor events. 曝光广告信息
                    if (firstShow) {
                        // Uses the tracker object's reportExposure when it is enabled; otherwise
                        // it fires the view monitor URLs with their headers.
                        if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject.enabled) {
                            adInfo.tapADTrackerObject.exposureTrackerObject.reportExposure();
                        } else {
                            MonitorReporter.trackEventsWithFilter(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
                        }
                    }
                    //开启广告播放监听器
                    if (Stub_Playable_Landscape_Activity.this.exposureMonitor != null) {
                        // Starts watching the content view; onGameReady makes the same call.
                        Stub_Playable_Landscape_Activity.this.exposureMonitor.start();
                    }


                    //加载界面显示隐藏设置
                    Stub_Playable_Landscape_Activity.this.loadingView.release();
                    // Releases the loading page and removes it directly, without waiting for its
                    // own dismissal callback.
                    Stub_Playable_Landscape_Activity.this.rootLayout.removeView(Stub_Playable_Landscape_Activity.this.loadingView);

                    //服务条款，下载进度
                    Stub_Playable_Landscape_Activity.this.complianceView.bind(Stub_Playable_Landscape_Activity.this, Stub_Playable_Landscape_Activity.this.adInfo);

                    // Resumes only when no app-open dialog is showing; that dialog's onDismiss
                    // sends its own ResumeEvent.
                    if (!ApkOpenDialogManager.Holder.instance.isDialogShowing(Stub_Playable_Landscape_Activity.this))
                        Stub_Playable_Landscape_Activity.this.playStateController.handleEvent(new AdTimerController.ResumeEvent());


                    // auto mute
                    Stub_Playable_Landscape_Activity.this.webView.setMuteListener(muted -> {
                        // Mute changes reported by the page set soundState, are echoed back
                        // through forceMuted and update the icon. onGameReady installs the same
                        // listener.
                        Stub_Playable_Landscape_Activity.this.soundState = muted ? 0 : 1;
                        // update the sound state.
                        if (Stub_Playable_Landscape_Activity.this.soundState == 1) {
                            if (Stub_Playable_Landscape_Activity.this.webView != null) {
                                Stub_Playable_Landscape_Activity.this.webView.evaluateJavascript("window.forceMuted(false);", null);
                            }
                        } else {
                            if (Stub_Playable_Landscape_Activity.this.webView != null) {
                                Stub_Playable_Landscape_Activity.this.webView.evaluateJavascript("window.forceMuted(true);", null);
                            }
                        }
                        Stub_Playable_Landscape_Activity.this.volumeImage.setImageResource(Stub_Playable_Landscape_Activity.this.soundState == 1 ? R.drawable.tapad_ic_sound_on : R.drawable.tapad_ic_sound_off);
                    });

                    // Moves state 1 to 2 before finish(), matching the rule in onRenderFail.
                    if (Stub_Playable_Landscape_Activity.this.playStateController.state == 1) {
                        Stub_Playable_Landscape_Activity.this.playStateController.state = 2;
                    }
                    Stub_Playable_Landscape_Activity.this.playStateController.finish();
                });
            }

            @Override
            public void onInstall() {
                //展开侧边栏
                Stub_Playable_Landscape_Activity.this.runOnUiThread(() -> {
                    // Opens drawer area 0 unless the button's interactionType is 1 and the
                    // presenter's download status is 2. Example: with interactionType 1 and status
                    // 2 nothing opens; with no btnInteractionInfo it always opens.
                    if (Stub_Playable_Landscape_Activity.this.drawerView != null) {
                        // open interaction if allowed.
                        if (Stub_Playable_Landscape_Activity.this.adInfo.btnInteractionInfo == null ||
                                Stub_Playable_Landscape_Activity.this.adInfo.btnInteractionInfo.interactionType != 1 ||
                                Stub_Playable_Landscape_Activity.this.downloadPresenter == null ||
                                Stub_Playable_Landscape_Activity.this.downloadPresenter.getDownloadStatus() != 2) {
                            //全屏试玩框架广告视图
                            Stub_Playable_Landscape_Activity.this.drawerView.handleAreaClick(Stub_Playable_Landscape_Activity.this, 0);
                        }
                    }
                });
            }

            @Override
            public void onGameReady() {
                // Unlike onGameEnd, this keeps the loading page unless its progress has finished,
                // and it shows the drawer.
                Stub_Playable_Landscape_Activity.this.runOnUiThread(() -> {
                    // show callback: the show and its monitors once, whichever of ready or end comes first
                    boolean firstShow = !Stub_Playable_Landscape_Activity.this.showCallbackSent;
                    if (Stub_Playable_Landscape_Activity.this.eventListener != null && !Stub_Playable_Landscape_Activity.this.showCallbackSent) {
                        Stub_Playable_Landscape_Activity.this.showCallbackSent = true;
                        Stub_Playable_Landscape_Activity.this.eventListener.onAdShow(Stub_Playable_Landscape_Activity.createShowEvent(Stub_Playable_Landscape_Activity.this));
                    }

                    // start monitor events. 曝光广告信息
                    if (firstShow) {
                        if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject.enabled) {
                            adInfo.tapADTrackerObject.exposureTrackerObject.reportExposure();
                        } else {
                            MonitorReporter.trackEventsWithFilter(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
                        }
                    }

                    if (Stub_Playable_Landscape_Activity.this.exposureMonitor != null) {
                        Stub_Playable_Landscape_Activity.this.exposureMonitor.start();
                    }

                    // game ready, dismiss the loading page if its progress is done
                    PlayableLoadingPageView loadingPage = Stub_Playable_Landscape_Activity.this.loadingView;
                    // gameReady is always set. The loading page is dismissed here only if it is
                    // not released and its progress bar has already finished; otherwise this call
                    // only sets the flag.
                    loadingPage.gameReady = true;
                    if (!loadingPage.released && loadingPage.progressFinished) {
                        loadingPage.dismiss();
                    }

                    // show the drawer
                    Stub_Playable_Landscape_Activity.this.drawerView.setVisibility(View.VISIBLE);
                    Stub_Playable_Landscape_Activity.this.drawerView.bindAdInfo(adInfo, Stub_Playable_Landscape_Activity.this, downloadPresenter, eventCallback);

                    // show privacy information
                    Stub_Playable_Landscape_Activity.this.complianceView.bind(Stub_Playable_Landscape_Activity.this, adInfo);

                    // Same dialog check as in onGameEnd, so the app-open dialog keeps the timer
                    // paused.
                    if (!ApkOpenDialogManager.Holder.instance.isDialogShowing(Stub_Playable_Landscape_Activity.this)) {
                        Stub_Playable_Landscape_Activity.this.playStateController.handleEvent(new AdTimerController.ResumeEvent());
                    }


                    // auto mute
                    Stub_Playable_Landscape_Activity.this.webView.setMuteListener(muted -> {
                        Stub_Playable_Landscape_Activity.this.soundState = muted ? 0 : 1;
                        // update the sound state.
                        if (Stub_Playable_Landscape_Activity.this.soundState == 1) {
                            if (Stub_Playable_Landscape_Activity.this.webView != null) {
                                Stub_Playable_Landscape_Activity.this.webView.evaluateJavascript("window.forceMuted(false);", null);
                            }
                        } else {
                            if (Stub_Playable_Landscape_Activity.this.webView != null) {
                                Stub_Playable_Landscape_Activity.this.webView.evaluateJavascript("window.forceMuted(true);", null);
                            }
                        }
                        Stub_Playable_Landscape_Activity.this.volumeImage.setImageResource(Stub_Playable_Landscape_Activity.this.soundState == 1 ? R.drawable.tapad_ic_sound_on : R.drawable.tapad_ic_sound_off);
                    });
                });

            }
        });

        // 下载等进度文案
        this.downloadPresenter = new DownloadPresenter(this, new PlayableLandscapeProgressListener(this, adInfo), null, AdType.RewardedAd);
        // The presenter is told about the ad only when adInfo is present.
        if (adInfo != null) {
            downloadPresenter.notifyAdReady(adInfo);
        }
        // incentiveTime is in seconds and the controller takes milliseconds. Example: 30 becomes
        // 30000.
        this.playStateController = new AdTimerController(this, new PlayableLandscapeTimerListener(this, this.adRequest, this.adInfo),
                this.adInfo.incentiveTime * 1000,
                this.adRequest, this.adInfo, TapAdManager.get().tapAdConfig);

        this.drawerView = findViewById(R.id.playableDrawerInteractionView);
        // Hidden until onGameReady.
        this.drawerView.setVisibility(View.GONE);

        this.countDownText = findViewById(R.id.rewardCountDownTimeTextView);
        this.countDownLayout = findViewById(R.id.rewardCountDownTimeFrameLayout);
        // Example: an incentiveTime of 30 shows "试玩 30 秒后可获得奖励".
        this.countDownText.setText("试玩 " + this.adInfo.incentiveTime + " 秒后可获得奖励");

        this.skipDivider = findViewById(R.id.skipDividerView);
        this.skipPlaceHolder = findViewById(R.id.skipPlaceHolderView);
        this.volumePlaceHolder = findViewById(R.id.volumePlaceHolderView);
        this.skipText = findViewById(R.id.skipTextView);
        this.complianceView = findViewById(R.id.bottomComplianceView);
        // Style 0 starts with skip and divider hidden and the volume placeholder shown;
        // onRenderFail reverses this.
        if (this.adInfo.renderStyles != null && this.adInfo.renderStyles.style == 0) {
            this.skipText.setVisibility(View.GONE);
            this.skipDivider.setVisibility(View.GONE);
            this.volumePlaceHolder.setVisibility(View.VISIBLE);
        }
        // The skip label routes clicks to onSkipClicked.
        this.skipText.setOnClickListener(view -> Stub_Playable_Landscape_Activity.this.onSkipClicked(view));
        this.completeView = findViewById(R.id.playableCompleteView);
        this.volumeImage = findViewById(R.id.newVolumeImageView);
        // soundState starts at 0, so the initial icon is sound-off.
        this.volumeImage.setImageResource(this.soundState == 1 ? R.drawable.tapad_ic_sound_on : R.drawable.tapad_ic_sound_off);
        this.volumeImage.setOnClickListener(view -> Stub_Playable_Landscape_Activity.this.onVolumeClicked(view));

        // Exposure is measured on the window's content view; without it, no ExposureMonitor is
        // created.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // observe visibility change.

            this.exposureMonitor = new ExposureMonitor(contentView, this::reportVisibility);
            // update exposure monitor
            this.exposureMonitor.setTracker(this.adInfo.tapADTrackerObject.exposureTrackerObject);
            // Both the monitor and the tracker's visibilityCallback call reportVisibility, so its
            // single guard covers both routes.
            this.adInfo.tapADTrackerObject.visibilityCallback = this::reportVisibility;
        }

    }

    /**
     * 发送激活事件
     */
    public final void sendActivationEvent(ActivationEvent event) {
        // Every activation, from the drawer or the app-open dialog, reaches the listener as
        // onAdClick.
        if (this.eventListener != null) {
            this.eventListener.onAdClick(event);
        }
    }

    /**
     * 发送关闭事件，只发送一次
     */
    public final void sendCloseEvent(FeedbackConfig event) {
        // Returns once a close has been delivered; onDestroy's null event stops here after any
        // earlier close.
        if (this.closeCallbackSent) return;

        // Without a prior show nothing is sent and the flag stays false. Example: an ad closed
        // during loading sends no onAdClose, and neither does the later onDestroy.
        if (this.showCallbackSent && this.eventListener != null) {
            this.closeCallbackSent = true;
            this.eventListener.onAdClose(event);
        }
    }

    /**
     * 发送可见性活动。
     */
    public final void reportVisibility() {
        // Sent at most once, with fixed values of 100 percent visible for 1000 ms.
        if (this.eventListener != null && !this.visibilityReported) {
            this.visibilityReported = true;
            VisibilityEvent.Builder builder = new VisibilityEvent.Builder();
            builder.visiblePercent = 100;
            builder.durationMillis = 1000L;
            // Adds the same orientation, render and material labels that createShowEvent uses,
            // plus visibility_pixels of 0.
            VisibilityEvent.Builder eventBuilder = builder.extra(0, "visibility_pixels")
                    .extra("landscape", "orientation")
                    .extra("playable_landscape", "render_type")
                    .extra("webview", "material_type");
            VisibilityEvent visibleEvent = new VisibilityEvent(eventBuilder);
            this.eventListener.onVisibilityEvent(visibleEvent);
        }
    }

    /**
     * 显示弹出终止按钮
     */
    public final void showAbortDialog() {
        // Only one abort dialog at a time; either guard blocks a new one.
        if (this.exitShowing || this.permissionDialog != null) return;

        // The timer is paused before the dialog appears, and resumes on continue or on dismissal.
        this.exitShowing = true;
        if (this.playStateController != null) {
            this.playStateController.handleEvent(new AdTimerController.PauseEvent());
        }

        // build permission view.
        this.permissionDialog = AdPermissionDialog.newInstance(new AdPermissionDialog.Callback() {
            // Closing from the dialog reports an abort with close_entry abort_dialog, then
            // finishes the activity.
            @Override
            public void onClose() {
                // track event.
                FeedbackConfig.Builder builder = new FeedbackConfig.Builder().putExtra("landscape", "playable_type");
                if (Stub_Playable_Landscape_Activity.this.playStateController != null && Stub_Playable_Landscape_Activity.this.playStateController.state != 0) {
                    builder.putExtra(RewardStates.typeName(Stub_Playable_Landscape_Activity.this.playStateController.state), "reward_state");
                }
                builder.primaryLabel = "abort";
                builder.closeLabel = "abort_dialog";
                FeedbackConfig event = new FeedbackConfig(builder.putExtra("abort_dialog", "close_entry"));
                Stub_Playable_Landscape_Activity.this.sendCloseEvent(event);

                // onDestroy follows; its null close returns early if this close was delivered.
                Stub_Playable_Landscape_Activity.this.finish();
            }

            @Override
            public void onContinue() {
                // resume the countdown
                if (Stub_Playable_Landscape_Activity.this.playStateController != null) {
                    // Continue resumes at once; dismissal then runs resumePlayback, which clears
                    // the guards.
                    Stub_Playable_Landscape_Activity.this.playStateController.handleEvent(new AdTimerController.ResumeEvent());
                }
            }

            // Load-more from this dialog does nothing here.
            @Override
            public void onLoadMore() {
            }
        }, this.adInfo, true, getString(R.string.tapad_btn_resume_play_game));
        // resume the game.
        try {
            // The dismiss action is set before show, so any dismissal clears the guards and
            // resumes the timer.
            this.permissionDialog.onDismissAction = () -> Stub_Playable_Landscape_Activity.this.resumePlayback();
            // Shown through the platform fragment manager under the tag AdPermissions; an
            // exception from show is caught and ignored.
            this.permissionDialog.show(getFragmentManager(), "AdPermissions");
        } catch (Exception e) {
        }
    }

    /**
     * 显示应用打开弹窗
     */
    public final void showApkOpenDialog() {
        // Needs an app package name and no open abort dialog; it is called on every onResume.
        if (this.adInfo == null || this.adInfo.appInfo == null || this.adInfo.appInfo.packageName == null ||
                this.exitShowing)
            return;

        final ApkOpenDialogManager apkOpenDialogManager = ApkOpenDialogManager.Holder.instance;
        // The manager decides whether the dialog may appear for this ad and activity.
        if (apkOpenDialogManager.canShowApkOpenDialog(this, this.adInfo)) {
            apkOpenDialogManager.showApkOpenDialog(this, this.adInfo, new ApkOpenDialogManager.DialogListener() {
                @Override
                public void onShow() {
                    // pause the ad timer and the playable.
                    if (Stub_Playable_Landscape_Activity.this.playStateController != null) {
                        // While the dialog shows, both the timer and the web view are paused.
                        Stub_Playable_Landscape_Activity.this.playStateController.handleEvent(new AdTimerController.PauseEvent());
                    }
                    //弹窗显示时暂停试玩
                    if (Stub_Playable_Landscape_Activity.this.webView != null) {
                        // Pauses the web view itself, not only the timer, so play stops behind the
                        // dialog.
                        Stub_Playable_Landscape_Activity.this.webView.onPause();
                    }
                }

                @Override
                public void onDismiss() {
                    //dismiss 触发播放试玩
                    if (Stub_Playable_Landscape_Activity.this.webView != null) {
                        // On dismissal the web view resumes first, then the timer.
                        Stub_Playable_Landscape_Activity.this.webView.onResume();
                    }
                    // resume the ad timer.
                    if (Stub_Playable_Landscape_Activity.this.playStateController != null) {
                        // onGameReady and onGameEnd skip their ResumeEvent while this dialog
                        // shows; this call takes its place.
                        Stub_Playable_Landscape_Activity.this.playStateController.handleEvent(new AdTimerController.ResumeEvent());
                    }
                }
            }, () -> Stub_Playable_Landscape_Activity.this.showActivationDialog());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any early finish below.
        ActivityTracker.INSTANCE.register(this);

        // The layout must be set before initPlayableViews looks up its views.
        setContentView(R.layout.tapad_activity_playable_landscape);
        //获取数据
        Bundle bundle = getIntent().getExtras();
        // Each required extra is checked in turn; any miss finishes the activity and skips
        // initialisation.
        if (bundle == null) {
            TapADLogger.e("Stub_Playable_Landscape_Activity 未传入额外信息");
            finish();
            return;
        }

        // The ad arrives as a Parcelable under the key "data".
        this.adInfo = bundle.getParcelable("data");
        if (this.adInfo == null) {
            TapADLogger.e("Stub_Playable_Landscape_Activity 未传入广告结果信息");
            finish();
            return;
        }

        // The request arrives as a Parcelable under the key "request".
        this.adRequest = bundle.getParcelable("request");
        if (this.adRequest == null) {
            TapADLogger.e("Stub_Playable_Landscape_Activity 未传入广告请求信息");
            finish();
            return;
        }


        // A missing "c_id" yields the sentinel default, which finishes the activity.
        this.adCacheId = bundle.getInt("c_id", Integer.MIN_VALUE);
        if (this.adCacheId == Integer.MIN_VALUE) {
            finish();
            return;
        }

        // get the event listener and control the callbacks.
        this.eventListener = AdEventHub.listeners.get(this.adCacheId);
        // Without a registered listener, none of the callbacks could reach anyone, so the activity
        // finishes.
        if (this.eventListener == null) {
            // no listener registered for this ad.
            finish();
            return;
        }

        // Runs only after every extra and the listener are present.
        this.initPlayableViews();
    }


    @Override
    public final void onDestroy() {
        // onDestroy also runs after an early finish in onCreate, which is why every member is
        // null-checked. A close is sent only if one was not sent before and a show was reported.
        super.onDestroy();
        sendCloseEvent(null);

        // The hub entry is removed even when onCreate finished because the listener was missing.
        if (this.adCacheId != Integer.MIN_VALUE) {
            AdEventHub.listeners.remove(this.adCacheId);
            this.adCacheId = Integer.MIN_VALUE;
        }

        //释放加载界面
        if (this.loadingView != null) {
            // Lets the loading page release what it holds, even if onGameEnd already released it.
            this.loadingView.release();
        }

        // destroy the web view.
        if (this.webView != null) {
            // Loading stops first, then the web view's own release, history and children are
            // cleared, and the view is destroyed and nulled.
            this.webView.stopLoading();
            this.webView.release();
            this.webView.clearHistory();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }

        // stop the controller.
        if (this.downloadPresenter != null) {
            // The presenter and the timer each get a DestroyEvent so they stop their work.
            this.downloadPresenter.dispatchEvent(new DestroyEvent());
        }

        if (this.playStateController != null) {
            this.playStateController.handleEvent(new DestroyEvent());
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed with no action, so only the page's controls can leave the ad; other
        // keys return false without calling super.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // forward
        if (this.playStateController != null && this.playStateController.state == 3) {
            PlayableCompleteView playableCompleteView = this.completeView;
            if (playableCompleteView != null) {
                NewRewardCompleteBannerView bannerView = playableCompleteView.bannerView;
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
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // forward
        if (this.playStateController != null && this.playStateController.state == 3) {
            PlayableCompleteView playableCompleteView = this.completeView;
            if (playableCompleteView != null) {
                NewRewardCompleteBannerView bannerView = playableCompleteView.bannerView;
                if (bannerView != null) {
                    AvatarSurfaceView avatarView = bannerView.avatarSurfaceView;
                    if (avatarView != null) {
                        avatarView.resume();
                    }
                    if (bannerView.pendingRebind) {
                        bannerView.rebind(bannerView.boundActivity, bannerView.boundAdInfo, bannerView.boundPresenter);
                    }
                }
            }
        }

        // Tries the app-open dialog on every resume; it returns early while the abort dialog is up
        // or when the ad has no package name.
        showApkOpenDialog();
    }
}
