/*
 * Lays out a horizontal row whose only child built here is the skip TextView, on a rounded,
 * translucent black background. The text starts bare and the view starts enabled; callers change
 * that with setSkipEnabled.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The splash's top-right row: [ad label] [跳过 N]. The skip text is the button, disabled until skip is allowed. */
public final class SkipView extends LinearLayout {
    public LinearLayout adLabel;
    public final TextView textView;

    public SkipView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        textView.setText("\u8df3\u8fc7");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(12);
        textView.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setCornerRadius(DisplayUtils.dpToPx(16));
        textView.setBackground(background);
        // MATCH_PARENT height makes the skip pill as tall as the row.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = DisplayUtils.dpToPx(8);
        params.rightMargin = DisplayUtils.dpToPx(16);
        addView(textView, params);
    }

    /** A disabled skip button is dimmed and takes no press. */
    public void setSkipEnabled(boolean enabled) {
        textView.setEnabled(enabled);
        // Half alpha is the only sign of the disabled state, because the plain white text and flat
        // background do not change with enabled.
        textView.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setOnSkipClickListener(Runnable listener) {
        // The enabled check also blocks performClick on a disabled view, which Android still
        // routes to the listener; a null listener removes the click handling.
        textView.setOnClickListener(listener == null ? null : v -> {
            if (v.isEnabled()) {
                listener.run();
            }
        });
    }

    public View getSkipButton() {
        return textView;
    }
}
