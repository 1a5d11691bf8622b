/*
 * Shows an ad's app name, description and action button in a horizontal white strip. bind fills
 * the texts, wires the button to the shared click handler and, when a download presenter is given,
 * registers a listener on it so each download event rewrites the button text through refresh.
 * refresh reads the adInfo and presenter that bind stores, so bind has to run first.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.AdInteractionUtils;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.DownloadPresenter;
import com.tapsdk.tapad.InteractionButtonState;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The download window's banner at the bottom of the screen: the app's name and description and its button, which
 * follows the ad's download (its DownloadView is registered on the presenter while bound).
 */
public class FloatBottomPortraitBannerView extends LinearLayout {

    public final TextView titleView;
    public final TextView descriptionView;
    public final TextView buttonView;
    public DownloadPresenter presenter;
    public AdInfo adInfo;
    public DownloadPresenter.DownloadView downloadView;

    public FloatBottomPortraitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xFFFFFFFF);
        // The padding is in raw pixels, not dp, so the inset looks smaller on denser screens.
        setPadding(24, 24, 24, 24);
        // Attaching to this view puts the layout's children inside the strip, which is why the
        // lookups below search this view.
        LayoutInflater.from(context).inflate(R.layout.tapad_view_float_bottom_banner, this, true);
        titleView = findViewById(R.id.floatBannerTitleTextView);
        descriptionView = findViewById(R.id.floatBannerDescTextView);
        buttonView = findViewById(R.id.floatBannerButtonTextView);
    }

    public void bind(Activity activity, AdInfo adInfo, DownloadPresenter presenter) {
        this.adInfo = adInfo;
        this.presenter = presenter;
        // An ad without app info falls back to the material's title.
        titleView.setText(adInfo.appInfo != null ? adInfo.appInfo.appName : adInfo.materialInfo.title);
        descriptionView.setText(adInfo.materialInfo.description);
        buttonView.setOnClickListener(v ->
                AdInteractionUtils.handleClick(activity, adInfo, presenter, 0, true, false, AdType.NativeFeedAd));
        // The null check on downloadView keeps a repeated bind from adding a second listener to
        // the presenter's list.
        if (presenter != null && downloadView == null) {
            downloadView = new DownloadPresenter.DownloadView() {
                // Every callback, whatever its event, goes through refresh, which reads the
                // presenter's current state rather than the callback's arguments.
                @Override
                public void onDownloadPaused() {
                    refresh();
                }

                @Override
                public void onDownloadPending() {
                    refresh();
                }

                @Override
                public void onDownloadCompleted() {
                    refresh();
                }

                @Override
                public void onDownloadCanceled() {
                    refresh();
                }

                @Override
                public void onDownloadFailed() {
                    refresh();
                }

                @Override
                public void onInstallReady() {
                    refresh();
                }

                @Override
                public void onProgress(int progress) {
                    refresh();
                }
            };
            presenter.views.add(downloadView);
        }
        // Sets the text at once, so the button is right before the first download event arrives.
        refresh();
    }

    /** The button's text for the download's state. */
    public void refresh() {
        // presenter may be null when bind received none; it is passed on as is.
        buttonView.setText(new InteractionButtonState(getContext(), presenter, adInfo).getButtonText());
    }
}
