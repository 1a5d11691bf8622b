/*
 * Builds the splash app card in two steps. build returns a hidden placeholder that can sit in a
 * layout early. createView later makes the real card from cardData, which must be set first. The
 * card is a white rounded row with a 40dp icon and a column holding the bold app name. When the
 * context leads to an activity, the column also holds a compliance view bound to the ad. A tap on
 * the card goes to the builder's callback.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.ui.views.compliance.ComplianceView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

/** The advertised app's card on the splash: icon, name and its compliance line; a tap on it is a click. */
public final class AppInfoCard {

    public static final class Builder {
        public final Context context;
        public final AdInfo adInfo;
        public SplashAppInfoCardListener callback;
        public DownloadPresenter interactionHandler;
        public String requestId;

        public Builder(Context context, AdInfo adInfo) {
            this.context = context;
            this.adInfo = adInfo;
        }
    }

    /**
     * Kept whole so createView can read the context and the callback set after construction.
     */
    public final Builder builder;
    public final AdInfo adInfo;
    /** The app the card shows; null when the ad has none. */
    public AppInfo cardData;

    public AppInfoCard(Builder builder) {
        this.builder = builder;
        this.adInfo = builder.adInfo;
    }

    /** The card's place in a layout, hidden until the card itself replaces it. */
    public LinearLayout build() {
        // GONE takes no space, so the layout is unaffected until the placeholder is swapped for
        // the real card.
        LinearLayout placeholder = new LinearLayout(builder.context);
        placeholder.setVisibility(View.GONE);
        return placeholder;
    }

    /**
     * cardData must be non-null here, because its name and icon are read without a check.
     */
    public LinearLayout createView() {
        Context context = builder.context;
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(10);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DisplayUtils.dpToPx(12));
        card.setBackground(background);

        ImageView icon = new ImageView(context);
        int size = DisplayUtils.dpToPx(40);
        card.addView(icon, new LinearLayout.LayoutParams(size, size));
        // Without an icon image the ImageView stays empty, but it still reserves its 40dp square.
        if (cardData.appIconImage != null) {
            ImageLoader.loadImage(icon, cardData.appIconImage.imageUrl);
        }

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, 0, 0, 0);
        TextView name = new TextView(context);
        name.setText(cardData.appName);
        name.setTextColor(Color.BLACK);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextSize(14);
        column.addView(name);
        // The compliance view needs an activity to bind to, so a context that yields none gets a
        // card without that line.
        Activity activity = ActivityExclusions.getActivity(context);
        if (activity != null) {
            ComplianceView compliance = new ComplianceView(context, null);
            compliance.bind(activity, adInfo);
            column.addView(compliance);
        }
        // A width of 0 with weight 1 makes the column fill whatever width is left of the row after
        // the icon.
        card.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // With no callback, no click listener is set and the card does not react to taps.
        if (builder.callback != null) {
            card.setOnClickListener(v -> builder.callback.onCardClick());
        }
        return card;
    }
}
