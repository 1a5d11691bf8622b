/*
 * Fills the card and button texts from content and popupInfo, and runs a close delay only between
 * onResume and onPause. When CloseDelayTimer finishes, it sets closeDelayOver and reveals the
 * close control. A pin goes from performAction to ShortcutPinChecker and is ended by reportResult,
 * whether the launcher answers through onPinResult, the request throws, or the popup is dismissed
 * first. The pinInProgress flag keeps one pin at a time. The host hears of the popup being shown
 * or dismissed, of clicks and of the reward check through Callback.
 */
package com.tapsdk.tapad.internal.reward.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.MonitorUrlFilter;
import com.tapsdk.tapad.PinOptions;
import com.tapsdk.tapad.PinRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.RequestParams;
import com.tapsdk.tapad.ResultCode;
import com.tapsdk.tapad.RewardPopupContent;
import com.tapsdk.tapad.RewardPopupInfo;
import com.tapsdk.tapad.ShortcutAction;
import com.tapsdk.tapad.ShortcutConfig;
import com.tapsdk.tapad.ShortcutFocusCheck;
import com.tapsdk.tapad.ShortcutIcon;
import com.tapsdk.tapad.ShortcutPinInfo;
import com.tapsdk.tapad.ShortcutPinChecker;
import com.tapsdk.tapad.ShortcutPinResult;
import com.tapsdk.tapad.ShortcutReporter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The reward popup over the video: the ad's icon, title and description, its button with a hand
 * hint, and a close control that appears after the close delay. Its button takes the banner's
 * action, or, when the ad offers a shortcut, pins that shortcut to the launcher.
 */
public class RewardPopupDialog extends DialogFragment {

    /** Click source of the popup's button; its card reports 16. */
    public static final int BUTTON_CLICK_SOURCE = 15;

    /**
     * Put into the shortcut intent and into the shortcut report.
     */
    public String trackId;
    public RewardPopupContent content;
    public RewardPopupInfo popupInfo;
    /**
     * Read only at the first onCreateView, while closeDelayLeftMillis is still below 0.
     */
    public long closeDelayMillis;
    public Callback callback;
    /**
     * A pin asked for before the popup started; onStart runs it once with pendingSource and then
     * clears the flag.
     */
    public boolean pendingAction;
    public String pendingSource;
    public View rootView;
    /** Close delay still to run; a timer made after a pause goes on from here. */
    public long closeDelayLeftMillis = -1;
    /** True once the close delay has run out. */
    public boolean closeDelayOver;
    public CloseDelayTimer closeDelayTimer;
    /**
     * Claimed by compareAndSet in performAction and cleared in reportResult, so a second tap while
     * a pin runs does nothing.
     */
    public final AtomicBoolean pinInProgress = new AtomicBoolean(false);
    /** The pending focus check of a pin. */
    public Runnable hideRunnable;
    /**
     * Kept only when the answer has not already come back; reportResult releases its token at most
     * once.
     */
    public PinRequest pinRequest;
    /**
     * Time the pin started, in milliseconds; while it is 0, reportResult sends no elapsed time.
     */
    public long pinStartTime;
    /**
     * Keeps onDismissed to one call.
     */
    public boolean dismissReported;

    public interface Callback {
        void onCountdownResume();

        void onShortcutClick(int type);

        void onShown();

        void onBannerAction(int action);

        void onDismissed();

        void onCloseClick();

        void onRewardStateCheck();
    }

    public final boolean isShortcutStyle() {
        // Needs both content and an enabled shortcut action; if either is missing, button clicks
        // take the banner path.
        return content != null && content.shortcutAction.enabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Only the close control ends the popup.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tapad_reward_popup_dialog, container, false);
        // The view expects content to be set before it is made, because its title and description
        // are read directly.
        RewardPopupContent content = this.content;
        NotificationFrameLayout card = (NotificationFrameLayout) rootView.findViewById(R.id.tapad_reward_popup_card);
        card.listener = new NotificationClickHandler(this);
        card.setOnClickListener(v -> card.listener.onNotificationClick());
        ((TextView) card.findViewById(R.id.tapad_reward_popup_notification_title)).setText(content.title);
        ((TextView) card.findViewById(R.id.tapad_reward_popup_notification_desc)).setText(content.description);
        ImageView icon = (ImageView) card.findViewById(R.id.tapad_reward_popup_notification_icon);
        if (!TextUtils.isEmpty(content.iconUrl)) {
            Glide.with(icon).load(content.iconUrl).into(icon);
        }
        TextView hint = (TextView) rootView.findViewById(R.id.tapad_reward_popup_hint);
        TextView button = (TextView) rootView.findViewById(R.id.tapad_reward_popup_button);
        if (isShortcutStyle()) {
            hint.setText("添加「" + content.shortcutAction.shortLabel + "」到桌面，随时回来");
            button.setText("添加到桌面");
        } else {
            // With 5 reward seconds the hint shows the countdown text; with 0, or with no
            // popupInfo, it shows the generic hint.
            int seconds = popupInfo == null ? 0 : popupInfo.clickRewardSeconds;
            hint.setText(seconds > 0 ? "点击按钮，" + seconds + " 秒后即可获得奖励" : "点击按钮了解更多");
            button.setText(content.download ? "立即下载" : "立即查看");
        }
        button.setOnClickListener(v -> onRewardButtonClick(this, BUTTON_CLICK_SOURCE));
        RewardPopupHandView hand = (RewardPopupHandView) rootView.findViewById(R.id.tapad_reward_popup_hand);
        int style = popupInfo == null ? 0 : popupInfo.style;
        // Styles 2 and 3 show ylhHand; any other style, including 0 when there is no popupInfo,
        // shows csjHand.
        ImageView handImage = style == 2 || style == 3 ? hand.ylhHand : hand.csjHand;
        handImage.setVisibility(View.VISIBLE);
        hand.pulseView.setVisibility(View.VISIBLE);
        hand.playTapAnimation(handImage, hand.pulseView, DisplayUtils.dpToPx(6));
        // The close control starts hidden until showCloseControl reveals it.
        rootView.findViewById(R.id.tapad_reward_popup_close).setVisibility(View.GONE);
        // A negative value means no time has been stored yet. A recreated view keeps the time
        // already left, so the delay does not start over.
        if (closeDelayLeftMillis < 0) {
            closeDelayLeftMillis = closeDelayMillis;
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (callback != null) {
            callback.onShown();
        }
        // A pin asked for before start runs now, once.
        if (pendingAction) {
            pendingAction = false;
            performAction(pendingSource);
        }
    }

    /**
     * Each resume makes a fresh timer from the time left, never below 0; with 0 left,
     * CountDownTimer finishes at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The close delay runs only while the popup is in front.
        if (!closeDelayOver) {
            (closeDelayTimer = new CloseDelayTimer(this, Math.max(closeDelayLeftMillis, 0))).start();
        }
    }

    @Override
    public void onPause() {
        // Cancelling leaves the last ticked value in closeDelayLeftMillis for the next resume.
        if (closeDelayTimer != null) {
            closeDelayTimer.cancel();
            closeDelayTimer = null;
        }
        super.onPause();
    }

    /**
     * The close delay is over: the close control appears.
     */
    public final void showCloseControl() {
        // Before onCreateView there is no control to show.
        if (rootView == null) {
            return;
        }
        View close = rootView.findViewById(R.id.tapad_reward_popup_close);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new CloseClickListener(this));
    }

    /**
     * The popup's button and card: the shortcut offer pins, any other popup takes the banner's action.
     */
    public static void onRewardButtonClick(RewardPopupDialog dialog, int source) {
        // A shortcut popup pins with the source tag reward_popup whatever source was passed; any
        // other popup hands the source (15 for the button) to the host.
        if (dialog.isShortcutStyle()) {
            dialog.performAction("reward_popup");
        } else if (dialog.callback != null) {
            dialog.callback.onBannerAction(source);
        }
    }

    public final RequestParams requestParams() {
        RewardPopupContent c = content;
        return new RequestParams(c.shortcutAction, c.clickMonitorUrls, c.clickMonitorHeaders, c.interactionType,
                c.trackBack);
    }

    /**
     * Pins the offered shortcut; one pin at a time. The launcher's answer comes back through
     * {@link #onPinResult}; a focus check stands in when it gives none.
     */
    public void performAction(String source) {
        // Returns for a popup that is not shortcut style, for a fragment without a context, or
        // while another pin runs; a successful compareAndSet claims this pin.
        if (!isShortcutStyle() || getContext() == null || !pinInProgress.compareAndSet(false, true)) {
            return;
        }
        if (callback != null) {
            callback.onShortcutClick(BUTTON_CLICK_SOURCE);
        }
        RequestParams params = requestParams();
        // Click monitors are filtered for source 15 and sent before pinning starts.
        if (!params.startMonitorUrls.isEmpty()) {
            MonitorReporter.trackEventsWithFilter(MonitorUrlFilter.filter(BUTTON_CLICK_SOURCE, params.startMonitorUrls),
                    null, params.startMonitorHeaders);
        }
        Context appContext = getContext().getApplicationContext();
        ShortcutAction action = content.shortcutAction;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.targetUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The shortcut's intent carries the source, the track id and the interaction type as
            // extras.
            intent.putExtra("tapad_shortcut_source", source);
            intent.putExtra("tapad_track_id", trackId);
            intent.putExtra("tapad_shortcut_interaction_type", params.interactionType);
            ApplicationInfo ai = appContext.getApplicationInfo();
            // The app's icon is used, falling back to its logo, and to the platform's default app
            // icon when both are 0.
            int iconRes = ai.icon != 0 ? ai.icon : ai.logo;
            ShortcutIcon icon = iconRes != 0 ? new ShortcutIcon.IconSpec(null, iconRes)
                    : new ShortcutIcon.IconSpec("android", android.R.drawable.sym_def_app_icon);
            ShortcutPinInfo.Builder builder = new ShortcutPinInfo.Builder(action.shortcutId, action.shortLabel, intent, icon);
            builder.longLabel = action.longLabel;
            builder.disabledMessage = action.disabledMessage;
            PinOptions.Builder options = new PinOptions.Builder();
            options.timeoutMillis = action.timeoutMs;
            // The clock for the elapsed time that reportResult sends.
            pinStartTime = System.currentTimeMillis();
            PinRequest request = ShortcutPinChecker.requestPinShortcut(appContext, new ShortcutPinInfo(builder),
                    this::onPinResult, new PinOptions(options));
            // The answer can arrive during requestPinShortcut. In that case onPinResult has
            // already run reportResult and cleared the flag, so no request is kept and no focus
            // check is posted.
            if (pinInProgress.get()) {
                pinRequest = request;
                if (rootView != null) {
                    // Without an answer within 1.5 s, ShortcutFocusCheck runs; if the answer comes
                    // first, reportResult removes the check.
                    rootView.postDelayed(hideRunnable = new ShortcutFocusCheck(this), 1500L);
                }
            }
        } catch (Throwable t) {
            // Any throw while building or requesting the pin is reported as an exception, which
            // also clears the flag so a new tap can pin.
            reportResult(null, "exception", "Shortcut pinning failed.");
            showMessage("快捷方式添加失败");
        }
    }

    public final void onPinResult(ShortcutPinResult result) {
        // Answers that arrive after reportResult has already run are dropped.
        if (!pinInProgress.get()) {
            return;
        }
        reportResult(result, null, null);
        // Success sends the success monitors and closes the popup; already pinned shows a message
        // and closes it. Any other code shows a message and leaves the popup open with the pin
        // cleared, so it can be tried again.
        if (result.resultCode == ResultCode.SUCCESS) {
            onShortcutConfirmed(this);
        } else if (result.resultCode == ResultCode.ALREADY_PINNED) {
            showMessage("快捷方式已在桌面");
            dismissAllowingStateLoss();
        } else {
            showMessage("快捷方式添加未完成");
        }
    }

    /**
     * Ends the pin in progress (its focus check and pending request) and reports its result.
     */
    public final void reportResult(ShortcutPinResult result, String errorCode, String errorMessage) {
        // Cleared first, so a late answer or a dismiss finds no pin in progress.
        pinInProgress.set(false);
        if (rootView != null && hideRunnable != null) {
            rootView.removeCallbacks(hideRunnable);
        }
        hideRunnable = null;
        PinRequest request = pinRequest;
        pinRequest = null;
        // The compareAndSet frees the request's token once, even if something else releases it
        // too.
        if (request != null && request.released.compareAndSet(false, true)) {
            request.remover.remove(request.token);
        }
        // Style 0 is sent when there is no popupInfo. For example, a pin started 1200 ms ago
        // reports 1200; with no start time, it reports null.
        ShortcutReporter.reportShortcut(requestParams(), new ShortcutConfig(popupInfo == null ? 0 : popupInfo.style),
                trackId, result, 1, pinStartTime <= 0 ? null : System.currentTimeMillis() - pinStartTime,
                errorCode, errorMessage);
    }

    /**
     * The shortcut is on the launcher: its success monitors are sent and the popup closes.
     */
    public static void onShortcutConfirmed(RewardPopupDialog dialog) {
        ShortcutAction action = dialog.content.shortcutAction;
        // Success monitors are sent only when the action has some.
        if (!action.successMonitorUrls.isEmpty()) {
            MonitorReporter.trackEvents(action.successMonitorUrls, null);
        }
        dialog.showMessage("已添加到桌面");
        // dismissAllowingStateLoss still closes the popup after the host's state has been saved.
        dialog.dismissAllowingStateLoss();
    }

    public final void showMessage(String message) {
        Context context = getContext();
        // Without a context, no toast is shown.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the countdown so it cannot finish against a dismissed popup.
        if (closeDelayTimer != null) {
            closeDelayTimer.cancel();
            closeDelayTimer = null;
        }
        // A pin still running when the popup goes is reported as popup_dismissed; that ends it, so
        // its later answer is ignored.
        if (pinInProgress.get()) {
            reportResult(null, "popup_dismissed", "The popup closed before the pin result.");
        }
        // onDismissed reaches the host once, even if dismiss is called again.
        if (!dismissReported && callback != null) {
            dismissReported = true;
            callback.onDismissed();
        }
    }
}
