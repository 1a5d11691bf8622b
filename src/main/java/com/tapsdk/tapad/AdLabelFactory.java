/*
 * Builds an ad label as a horizontal row on a rounded, semi-transparent background with 4dp side
 * padding. The row holds an optional 12dp logo, loaded through ImageLoader, followed by a 10sp
 * white text showing the logo title or a default label. It returns null when the context or the ad
 * is missing.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The small "广告" label of an ad, with the ad's logo image before it when asked. */
public final class AdLabelFactory {

    public static final class Options {
        public int position;
        public boolean withIcon;
    }

    private AdLabelFactory() {
    }

    public static LinearLayout create(Context context, AdInfo adInfo, Options options) {
        if (context == null || adInfo == null) {
            return null;
        }
        LinearLayout label = new LinearLayout(context);
        label.setOrientation(LinearLayout.HORIZONTAL);
        label.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(4);
        label.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x66000000);
        background.setCornerRadius(DisplayUtils.dpToPx(4));
        label.setBackground(background);
        // The logo URL is null unless both logoInfo and its image exist. The icon is added only
        // when the options ask for it and the URL is non-empty, so null options give a text-only
        // label.
        String logoUrl = adInfo.logoInfo != null && adInfo.logoInfo.logoImage != null
                ? adInfo.logoInfo.logoImage.imageUrl : null;
        if (options != null && options.withIcon && !TextUtils.isEmpty(logoUrl)) {
            ImageView icon = new ImageView(context);
            int size = DisplayUtils.dpToPx(12);
            label.addView(icon, new LinearLayout.LayoutParams(size, size));
            ImageLoader.loadImage(icon, logoUrl);
        }
        TextView text = new TextView(context);
        String title = adInfo.logoInfo != null ? adInfo.logoInfo.title : null;
        // A missing or empty title falls back to the fixed default label text.
        text.setText(TextUtils.isEmpty(title) ? "\u5e7f\u544a" : title);
        text.setTextColor(Color.WHITE);
        text.setTextSize(10);
        label.addView(text);
        return label;
    }
}
