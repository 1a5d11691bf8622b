/*
 * Fills a reward video's end card from an ad and keeps its button text in step with the ad's
 * download. bind stores its arguments and either fills the card at once or, while the card is
 * hidden, sets pendingRebind so rebind fills it later. Clicks from the button or the popup go
 * through performAdClick, which runs the shared click handler and reports an event to the screen's
 * callback. release undoes the listener registration and stops the icon animation and any shake
 * sensors.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tapsdk.tapad.ActionCallback;
import com.tapsdk.tapad.ActivationEvent;
import com.tapsdk.tapad.AdInteractionUtils;
import com.tapsdk.tapad.AvatarLoadListener;
import com.tapsdk.tapad.CompleteBannerDownloadListener;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.InteractionButtonState;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ui.views.NewRewardTagView;
import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The end card of a reward video screen: the app's icon, title, description, tags and button. A bind while the card
 * is hidden is kept and carried out when the screen shows it (rebind); the button follows the ad's download.
 */
public class NewRewardCompleteBannerView extends BaseBannerView {
    public final AvatarSurfaceView avatarSurfaceView;
    public final TextView titleView;
    public final TextView descriptionView;
    public final NewRewardTagView tagView;
    public final TextView interactionView;
    public DownloadPresenter interactionHandler;
    public CompleteBannerDownloadListener downloadListener;
    /**
     * These three keep bind's arguments for a deferred rebind and for later clicks.
     */
    public Activity boundActivity;
    public AdInfo boundAdInfo;
    public DownloadPresenter boundPresenter;
    /**
     * True between a bind on a hidden card and the rebind that fills it; updateViews does nothing
     * while it is set.
     */
    public boolean pendingRebind = false;

    public NewRewardCompleteBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(context, R.layout.tapad_view_new_reward_complete_banner, this);
        avatarSurfaceView = view.findViewById(R.id.tapad_complete_avatar);
        titleView = view.findViewById(R.id.tapad_complete_title);
        descriptionView = view.findViewById(R.id.tapad_complete_description);
        tagView = view.findViewById(R.id.tapad_complete_tags);
        interactionView = view.findViewById(R.id.tapad_complete_button);
        interactionView.setOnClickListener(v -> performAdClick(0));
    }

    public void bind(Activity activity, AdInfo adInfo, DownloadPresenter presenter, ActionCallback callback) {
        setRewardCallback(callback);
        boundActivity = activity;
        boundAdInfo = adInfo;
        boundPresenter = presenter;
        if (getVisibility() == View.VISIBLE) {
            rebind(activity, adInfo, presenter);
        } else {
            pendingRebind = true;
        }
    }

    public void rebind(Activity activity, AdInfo adInfo, DownloadPresenter presenter) {
        // Cleared first so the updateViews call at the end of this method is not skipped.
        pendingRebind = false;
        // The button text and clicks use this presenter, which is set only here, so before the
        // first rebind they see null.
        interactionHandler = presenter;
        // At most one listener is registered per card; release clears it so the next rebind adds a
        // fresh one.
        if (presenter != null && downloadListener == null) {
            downloadListener = new CompleteBannerDownloadListener(this, adInfo);
            presenter.views.add(downloadListener);
        }
        titleView.setText(adInfo.materialInfo.title);
        descriptionView.setText(adInfo.materialInfo.description);
        avatarSurfaceView.bind(activity, adInfo, new AvatarLoadListener(this), false);
        updateViews();
    }

    /** The button's text for the ad's download state. */
    public void updateViews() {
        // Skips before any bind and while a bind is pending, so no text lands on a card whose
        // content is not filled.
        if (boundAdInfo != null && !pendingRebind) {
            interactionView.setText(new InteractionButtonState(getContext(), interactionHandler, boundAdInfo).getButtonText());
        }
    }

    public void resetAnimation() {
        updateViews();
    }

    public void updateProgress(float progress, int ringVisibility, boolean paused) {
        // The ring visibility and the progress swap places in the icon's parameter order; style is
        // always 0 here.
        avatarSurfaceView.updateProgress(ringVisibility, progress, paused, 0);
        updateViews();
    }

    /** The reward popup's button acts as this card's. */
    public void handlePopupAction(Activity activity, int action) {
        // The activity argument is not used; the click runs with the activity stored by bind.
        performAdClick(action);
    }

    @Override
    public void performAdClick(int source) {
        // A click before any bind is dropped.
        if (boundActivity == null) {
            return;
        }
        AdInteractionUtils.handleClick(boundActivity, boundAdInfo, interactionHandler, source, true, false, null);
        if (eventListener != null) {
            ActivationEvent.Builder builder = new ActivationEvent.Builder(source);
            // The scene tag lets the screen's callback tell this card's clicks apart.
            builder.scene = "complete_banner";
            eventListener.onEvent(new ActivationEvent(builder));
        }
    }

    public void release() {
        avatarSurfaceView.release();
        if (interactionHandler != null && downloadListener != null) {
            // Removed from the same presenter it was added to.
            interactionHandler.views.remove(downloadListener);
            downloadListener = null;
        }
        if (adTimer != null) {
            // adTimer is set only when initShake turned shake detection on; releasing it stops
            // those sensors.
            adTimer.release();
        }
    }
}
