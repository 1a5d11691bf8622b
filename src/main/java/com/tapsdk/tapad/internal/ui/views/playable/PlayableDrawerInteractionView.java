/*
 * Runs a side drawer for a playable ad that shows an avatar, a title with either a description or
 * highlight tags, and an action label, and moves between hidden (0), expanded (1) and collapsed
 * (2) states. bindAdInfo stores the ad, download presenter and event callback, fills the texts and
 * label, and schedules a main-thread message that expands the drawer two seconds later. Every
 * state change goes through transitionState, which allows only 0→1, 1→2 and 2→1, and
 * refreshDrawerState then sets the visibilities and the arrow. Clicks either pause or resume a
 * running download or reach handleAreaClick, which reports the click and then opens, downloads,
 * resumes, installs or restarts the app, or launches the ad action.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.ApkFileLocator;
import com.tapsdk.tapad.AppInstallUtils;
import com.tapsdk.tapad.MonitorUrlFilter;
import com.tapsdk.tapad.internal.ui.views.NewRewardTagView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.ActivationEvent;
import com.tapsdk.tapad.InteractionChecker;
import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.AdActionLauncher;
import com.tapsdk.tapad.DownloadedApkChecker;

import java.io.File;

/**
 * <pre>
 * 1.控制收起、展开和收回按钮
 * 2.处理交互事件
 * </pre>
 */
public class PlayableDrawerInteractionView extends LinearLayout {

    public AvatarSurfaceView avatarView;
    public RelativeLayout textContainer;
    public TextView titleView;
    public TextView descView;
    public TextView interactionView;
    public ImageView arrowView;
    public FrameLayout expandLayout;
    public LinearLayout rootLayout;
    /**
     * Only transitionState and onAvatarClicked write this, and transitionState ignores a target of
     * 0, so once the drawer leaves 0 no code here returns it there.
     */
    public volatile int drawerState = 0; //0 - 隐藏 1 - 展开，2 - 缩回
    /**
     * Bound to the main looper so that message-driven transitions touch views on the UI thread;
     * each sender clears pending messages first, so only the latest expand or collapse request is
     * still queued.
     */
    public Handler messageHandler = null;
    public NewRewardTagView tagView;

    public AdInfo adInfo;
    public DownloadPresenter interactionController;
    public ActionCallback reportListener = null;

    /**
     * Makes applyHighlight apply the tags at most once; this class only ever sets it to true.
     */
    public volatile boolean highlightShown = false;
    /**
     * Together with lastText, this caches what setInteractionText last wrote, so
     * refreshInteractionText can skip a rewrite; bindAdInfo and a collapsed avatar click reset
     * both.
     */
    public int lastActionType = 0;
    public String lastText = null;

    /* 初始化（必须） Start */
    public PlayableDrawerInteractionView(Context context) {
        super(context);
        initViews(context);
    }

    public PlayableDrawerInteractionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PlayableDrawerInteractionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public PlayableDrawerInteractionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * The root layout must carry a LayoutTransition, for example from animateLayoutChanges,
     * because the listener is added without a null check.
     */
    public final void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.tapad_view_playable_drawer_interaction, this, true);
        avatarView = view.findViewById(R.id.drawerAdLogoAvatarSurfaceView);
        textContainer = view.findViewById(R.id.drawerTextRelativeLayout);
        titleView = view.findViewById(R.id.drawerAdTitleTextView);
        descView = view.findViewById(R.id.drawerAdDescTextView);
        interactionView = view.findViewById(R.id.drawerInteractionTextView);
        arrowView = view.findViewById(R.id.drawerImageView);
        expandLayout = view.findViewById(R.id.drawerExpandFrameLayout);
        rootLayout = view.findViewById(R.id.drawerRootLinearLayout);
        rootLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            // Expanding changes several children at once, so each start and end is counted, and
            // the highlight step waits until the count returns to zero, when the last animation
            // has ended.
            int activeTransitions = 0;

            @Override
            public final void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                activeTransitions++;
            }

            @Override
            public final void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                activeTransitions--;
                // Posting to the text container defers the check until after the current layout
                // pass, when its width is known.
                if (activeTransitions == 0) {
                    //所有布局过渡结束后再展示高亮标签
                    textContainer.post(this::applyHighlight);
                }
            }

            // Acts only when the drawer is expanded and the text container has a measured width;
            // at width 0 highlightShown stays false, so the next time all transitions end it tries
            // again.
            private void applyHighlight() {
                if (drawerState == 1 && !highlightShown) {
                    if (textContainer.getWidth() > 0) {
                        if (tagView != null && tagView.getVisibility() == View.VISIBLE) {
                            if (adInfo != null) {
                                if (adInfo.highlightTags != null && !adInfo.highlightTags.isEmpty()) {
                                    tagView.setTags(adInfo.highlightTags, 9, 3, 0, DisplayUtils.dpToPx(4.0f));
                                }
                            }
                        }
                        // Set even when there are no tags or the tag view is hidden, so an
                        // expanded drawer runs this check only once.
                        highlightShown = true;
                    }
                }
            }
        });
        tagView = view.findViewById(R.id.tagView);

        // Each case passes the current drawerState to transitionState, so a move it does not allow
        // is dropped: message 2 while hidden gives transitionState(0, 2), and the drawer stays
        // hidden.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //1 - 展开，2 - 缩回，3 - 状态不为5时展开
                switch (msg.what) {
                    case 2:
                        transitionState(drawerState, 2);
                        break;
                    case 1:
                        transitionState(drawerState, 1);
                        break;
                    case 3:
                        if (interactionController.getDownloadStatus() != 5) {
                            transitionState(drawerState, 1);
                        }
                        break;
                }
            }
        };
    }

    /**
     * The order matters: the ad, presenter and callback are stored and the label cache is cleared
     * before the label is computed, and pending messages are cleared before the new two-second
     * expand is queued. Title and description are written only when non-empty, so otherwise the
     * previous text stays.
     */
    public final void bindAdInfo(AdInfo info, Activity activity, DownloadPresenter downloadPresenter, ActionCallback listener) {
        adInfo = info;
        interactionController = downloadPresenter;
        reportListener = listener;
        lastText = null;
        lastActionType = 0;
        if (avatarView != null) {
            avatarView.bind(activity, info, null, false); //绑定播放
        }
        if (textContainer != null) {
            if (info != null && info.appInfo != null && info.appInfo.appName != null
                    && info.appInfo.appName.length() > 0) {
                titleView.setText(info.appInfo.appName);
            }

            if (info != null && info.appInfo.description != null
                    && info.appInfo.description.length() > 0) {
                descView.setText(info.appInfo.description);
            }
        }

        //设置交互按钮
        setInteractionText(getInteractionText(activity, info),
                downloadPresenter != null ? downloadPresenter.getDownloadStatus() : 0);

        //设置有txt区以及交互区的显示及按钮
        refreshDrawerState();

        //2s后发送消息，展开抽屉
        if (messageHandler != null) {
            // Drops any expand or collapse still pending from an earlier binding or click, so the
            // delayed expand below is the only message left.
            messageHandler.removeCallbacksAndMessages(null);
        }

        Message msg = Message.obtain();
        msg.what = 1;
        messageHandler.sendMessageDelayed(msg, 2000);

        // With at least one highlight tag, the tag view takes the description's place; the tags
        // themselves are filled in by applyHighlight once the drawer has expanded.
        if (info.highlightTags != null && info.highlightTags.size() > 0) {
            descView.setVisibility(View.GONE);
            tagView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.VISIBLE);
            tagView.setVisibility(View.GONE);
        }
        //绑定交互按钮
        bindClickListeners(activity, info);
    }

    //设置交互文案的显示
    public final void setInteractionVisibility(final int actionType) {
        // The argument is a View visibility constant. When hidden, only VISIBLE has an effect and
        // it expands the drawer first; when collapsed, the label is always hidden whatever is
        // passed.
        switch (drawerState) {
            case 0:
                if (actionType == View.VISIBLE) {
                    transitionState(drawerState, 1);
                    interactionView.setVisibility(actionType);
                }
                break;
            case 1:
                interactionView.setVisibility(actionType);
                break;
            case 2:
                interactionView.setVisibility(View.GONE);
                break;
        }
    }

    //设置交互文案的内容
    public final void setInteractionText(String text, int actionType) {
        // Null or empty text is ignored, so the cache is not replaced by an empty label, such as
        // the "" that getInteractionText returns when there is no presenter.
        if (interactionView != null && !TextUtils.isEmpty(text)) {
            interactionView.setText(text);
            lastText = text;
            lastActionType = actionType;
        }
    }

    /**
     * For the download type with status 2 (the status in which a click pauses), the label is
     * hidden: with sendMessage it queues a collapse, otherwise it only hides the label. Every
     * other status refreshes the label and then shows it. With no presenter, the status counts as
     * 1.
     */
    public final void updateInteractionState(boolean sendMessage) {
        if (adInfo != null && adInfo.btnInteractionInfo != null) {
            if (adInfo.btnInteractionInfo.interactionType == 1) {
                int state = interactionController != null ? interactionController.getDownloadStatus() : 1;
                if (state == 2) {
                    if (sendMessage) {
                        if (messageHandler != null) {
                            messageHandler.removeCallbacksAndMessages(null);
                        }
                        Message msg = Message.obtain();
                        msg.what = 2;
                        messageHandler.sendMessage(msg);
                    } else {
                        interactionView.setVisibility(View.GONE);
                    }
                    return;
                } else {
                    refreshInteractionText();
                }
            } else {
                // Non-download types always show the go label, tagged with the presenter's status
                // or 0.
                String defText = getContext().getString(R.string.tapad_banner_go);
                setInteractionText(defText, interactionController != null ? interactionController.getDownloadStatus() : 0);
            }
            // Reached only when the label was not hidden above; in the hidden state this also
            // expands the drawer.
            setInteractionVisibility(View.VISIBLE);
        }
    }

    /**
     * In states 0 and 2 the label's visibility is set here, and in state 1 refreshInteractionText
     * decides it. The arrow points left for 0 and 2 and right for 1; any other value changes
     * nothing.
     */
    public final void refreshDrawerState() {
        switch (drawerState) {
            case 0:
                avatarView.setVisibility(View.VISIBLE);
                textContainer.setVisibility(View.GONE);
                interactionView.setVisibility(View.VISIBLE);
                arrowView.setImageResource(R.drawable.tapad_ic_drawer_left_arrow);
                break;
            case 1:
                avatarView.setVisibility(View.VISIBLE);
                textContainer.setVisibility(View.VISIBLE);
                refreshInteractionText();
                arrowView.setImageResource(R.drawable.tapad_ic_drawer_right_arrow);
                break;
            case 2:
                avatarView.setVisibility(View.VISIBLE);
                textContainer.setVisibility(View.GONE);
                interactionView.setVisibility(View.GONE);
                arrowView.setImageResource(R.drawable.tapad_ic_drawer_left_arrow);
                break;
        }
    }

    /**
     * Needs info and its btnInteractionInfo to be non-null. For the download type, trace:
     * isState(2) sets needInstall; otherwise isState(3) sets needRestart, which skips the inner
     * check and leaves needInstall false, giving the new-download label. If neither holds,
     * isState(4), or a status that is not isState(5) with an APK already on disk, gives the
     * install label.
     */
    public final String getInteractionText(Context context, AdInfo info) {
        if (info.btnInteractionInfo.interactionType == 1) {
            if (interactionController == null) {
                return "";
            }
            boolean isInstalled = AppInstallUtils.isInstalled(context, info.appInfo.packageName);
            if (isInstalled) {
                return context.getString(R.string.tapad_banner_open);
            } else {
                int action = interactionController.getDownloadStatus();
                boolean needInstall = DownloadStateChecker.isState(2, action);
                boolean needRestart = !needInstall && DownloadStateChecker.isState(3, action);

                if (!needInstall && !needRestart) {
                    needInstall = DownloadStateChecker.isState(4, action);
                    if (!needInstall) {
                        needInstall = !DownloadStateChecker.isState(5, action) && DownloadedApkChecker.check(context, info);
                    }
                }
                int resId = (needInstall) ? R.string.tapad_banner_install : R.string.tapad_banner_new_download;
                return context.getString(resId);
            }
        } else {
            return context.getString(R.string.tapad_banner_go);
        }
    }

    /**
     * With a presenter, status 2 hides the label. Otherwise the download type rewrites the label
     * only when the status or text differs from the cache, while other types always write the go
     * label. Without a presenter, the cached text is reused, or the label is computed afresh when
     * the cache is empty.
     */
    public final void refreshInteractionText() {
        final boolean collapsed = drawerState == 2;
        final int actionType = interactionController != null ? interactionController.getDownloadStatus() : 0;
        if (interactionController != null) {
            if (actionType == 2) {
                interactionView.setVisibility(View.GONE);
            } else {
                String title = "";
                if (adInfo != null && adInfo.btnInteractionInfo != null) {
                    if (adInfo.btnInteractionInfo.interactionType == 1) {
                        title = getInteractionText(getContext(), adInfo);
                        if (!TextUtils.isEmpty(title)) {
                            if (actionType != lastActionType || !TextUtils.equals(title, lastText)) {
                                setInteractionText(title, actionType);
                            }
                        }
                    } else {
                        title = getContext().getString(R.string.tapad_banner_go);
                        setInteractionText(title, actionType);
                    }
                }
                // If the ad or its interaction info is null, the text is left as is and only the
                // visibility is updated.
                interactionView.setVisibility(!collapsed ? View.VISIBLE : View.GONE);
            }
        } else {
            if (!collapsed) {
                if (TextUtils.isEmpty(lastText)) {
                    setInteractionText(getInteractionText(getContext(), adInfo), 0);
                } else {
                    interactionView.setText(lastText);
                }
            }
            interactionView.setVisibility(!collapsed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Repeating the current state, for example 1 to 1, is not an allowed move, so
     * refreshDrawerState does not run again for it.
     */
    public final void transitionState(int from, int to) {
        if (to == 0) {
            return;
        }
        boolean hasPerform = false;
        if (from == 0) {
            if (to == 1) {
                hasPerform = true;
            }
        } else if (from == 1) {
            if (to == 2) {
                hasPerform = true;
            }
        } else if (from == 2) {
            if (to == 1) {
                hasPerform = true;
            }
        }
        if (hasPerform) {
            drawerState = to;
            refreshDrawerState();
        }
    }

    /**
     * Each binding replaces all four listeners, and the lambdas capture the activity and ad passed
     * here. The label and avatar report area 0 and the root reports area 1.
     */
    public final void bindClickListeners(Activity activity, AdInfo adInfo) {
        expandLayout.setOnClickListener(this::dispatchStateToggle);
        interactionView.setOnClickListener((View v) -> onButtonClicked(adInfo, activity, v));
        avatarView.setOnClickListener((View v) -> onAvatarClicked(adInfo, activity, v));
        boolean componentClickable = InteractionChecker.isComponentClickable(adInfo.btnInteractionInfo);
        rootLayout.setOnClickListener((View v) -> onAreaClicked(componentClickable, adInfo, activity, v));
    }

    private void dispatchStateToggle(View view) {
        // From hidden or collapsed the toggle expands, and from expanded it collapses. Clearing
        // the queue stops a pending two-second expand from reopening a drawer the user has just
        // collapsed.
        int nextState = drawerState == 1 ? 2 : 1;//切换展开、缩回状态
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        Message msg = Message.obtain();
        if (1 == nextState) {
            msg.what = 1;
        } else {
            msg.what = 2;
        }
        messageHandler.sendMessage(msg);
    }

    private void onButtonClicked(AdInfo adInfo, Activity activity, View view) {
        // For type 1 downloads, action 2 pauses and action 3 resumes. Neither is reported as a
        // click; any other action falls through to the click handling.
        if (adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1
                && interactionController != null) {
            int action = interactionController.getDownloadStatus();
            if (action == 2) {
                interactionController.dispatchEvent(new DownloadPresenter.PauseEvent());
                return;
            } else if (action == 3) {
                interactionController.dispatchEvent(new DownloadPresenter.ResumeEvent());
                return;
            }
        }
        // Area 0 is reported as the button area with the navigate action.
        handleAreaClick(activity, 0);
    }

    /**
     * Pauses or resumes exactly as the label does, but any other click is reported as area 1, the
     * hot zone.
     */
    private void onAreaClicked(boolean componentClickable, AdInfo adInfo, Activity activity, View view) {
        // componentClickable is computed once when the listeners are bound, not at click time.
        if (!componentClickable) {
            return;
        }
        if (adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1
                && interactionController != null) {
            int action = interactionController.getDownloadStatus();
            if (action == 2) {
                interactionController.dispatchEvent(new DownloadPresenter.PauseEvent());
                return;
            } else if (action == 3) {
                interactionController.dispatchEvent(new DownloadPresenter.ResumeEvent());
                return;
            }
        }
        // Reported as area 1, the hot zone with the hot_area action.
        handleAreaClick(activity, 1);
    }

    private void onAvatarClicked(AdInfo adInfo, Activity activity, View view) {
        if (adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1 && interactionController != null) {
            // While the drawer is collapsed (state 2) the cached label is cleared so the next
            // refresh rewrites it.
            final boolean collapsed = drawerState == 2;
            if (collapsed) {
                if (messageHandler != null) {
                    messageHandler.removeCallbacksAndMessages(null);
                }
                lastText = null;
                lastActionType = 0;
            }

            boolean isHandled = false;
            int downloadResult = interactionController.getDownloadStatus();
            if (downloadResult == 2) {
                interactionController.dispatchEvent(new DownloadPresenter.PauseEvent());
                isHandled = true;
            } else if (downloadResult == 3) {
                interactionController.dispatchEvent(new DownloadPresenter.ResumeEvent());
                isHandled = true;
            }
            if (!isHandled) {
                handleAreaClick(activity, 0);
            }
            // After handling, the collapsed state is set again and redrawn if anything during the
            // click changed it, so an avatar click never leaves a collapsed drawer open.
            if (collapsed && drawerState != 2) {
                drawerState = 2;
                refreshDrawerState();
            }
        } else {
            handleAreaClick(activity, 0);
        }
    }

    /**
     * 展示loading
     */
    public final void updateAvatarProgress(float progress, int downloadResult, boolean snapToCenter) {
        // Forwards the status before the progress, the reverse of this method's parameter order,
        // and adds the fixed last argument 2.
        if (avatarView != null) {
            avatarView.updateProgress(downloadResult, progress, snapToCenter, 2);
        }
    }

    public final void handleAreaClick(final Activity activity, final int areaId) {
        // A click before bindAdInfo (the page's download signal before its game is ready) has no
        // ad to act on.
        if (adInfo == null) {
            return;
        }
        // A tracker object, when present, does the click reporting; otherwise the click monitor
        // URLs filtered for this area are called with the ad's click headers.
        if (adInfo.tapADTrackerObject != null) {
            adInfo.tapADTrackerObject.report(areaId);
        } else {
            MonitorReporter.trackEventsWithFilter(MonitorUrlFilter.filter(areaId, adInfo.clickMonitorUrls),
                    null, adInfo.getClickMonitorHeaderListWrapper());
        }

        if (reportListener != null) {
            ActivationEvent.Builder activationEventBuilder = new ActivationEvent.Builder(areaId);
            activationEventBuilder.source = "drawer_interaction";
            String areaName;
            // The listeners in this class pass only 0 and 1; 3 and any other id map to the
            // drawer-content and unknown names.
            switch (areaId) {
                case 1:
                    areaName = "hot_zone";
                    activationEventBuilder.action = "hot_area";
                    break;
                case 0:
                    areaName = "button";
                    activationEventBuilder.action = "navigate";
                    break;
                case 3:
                    areaName = "drawer_area";
                    activationEventBuilder.action = "drawer_content";
                    break;
                default:
                    areaName = "unknown_area";
                    activationEventBuilder.action = "unknown";
                    break;
            }
            activationEventBuilder.area = areaName;
            ActivationEvent activationEvent = new ActivationEvent(activationEventBuilder);
            reportListener.onEvent(activationEvent);
        }

        // For the download type, the order is installed app, then status 1 or 5, then 3, then 2,
        // then the APK on disk. For example, status 4 with the APK file present sends
        // InstallEvent, and without the file sends RestartEvent.
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            if (AppInstallUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
                // Refreshes the label before acting, without queuing a collapse, because
                // sendMessage is false.
                updateInteractionState(false);
                AppInstallUtils.launchApp(activity, adInfo.appInfo.packageName);
                return;
            }
            int action = interactionController.getDownloadStatus();
            if (action == 1 || action == 5) {
                updateInteractionState(false);
                interactionController.dispatchEvent(new DownloadPresenter.StartDownloadEvent(adInfo));
                return;
            } else if (action == 3) {
                updateInteractionState(false);
                interactionController.dispatchEvent(new DownloadPresenter.ResumeEvent());
                return;
            } else if (action == 2) {
                // Status 2 does nothing here; the click handlers pause the download before
                // reaching this method.
                return;
            }
            Context context = getContext();
            File file = ApkFileLocator.locate(context, adInfo);
            if (file.exists()) {
                interactionController.dispatchEvent(new DownloadPresenter.InstallEvent(adInfo));
            } else {
                interactionController.dispatchEvent(new DownloadPresenter.RestartEvent(adInfo));
            }
        } else {
            // Non-download types hand the whole action to AdActionLauncher, with the presenter
            // passed along.
            AdActionLauncher.launch(activity, false, adInfo, interactionController);
        }
    }
}
