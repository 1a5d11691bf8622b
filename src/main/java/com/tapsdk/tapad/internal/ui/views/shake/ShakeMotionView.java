/*
 * Builds a rounded, translucent black pill holding an optional phone-shaped mark and a white
 * label, all in code; the caller sets the label, shows or hides the mark and sets the tap
 * listener.
 */
package com.tapsdk.tapad.internal.ui.views.shake;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.DisplayUtils;

/** The splash's action pill, "摇一摇立即下载" or "点击查看详情", with a phone mark when shaking counts; a tap on it acts. */
public class ShakeMotionView extends LinearLayout {

    public interface OnShakeMotionClickListener {
        void onShakeMotionClick();
    }

    public final View shakeIcon;
    public final TextView shakeText;

    public ShakeMotionView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(12);
        // Horizontal padding is twice the vertical: 24 dp at the sides, 12 dp top and bottom.
        setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable background = new GradientDrawable();
        // Alpha 0xCC is 204 of 255, about 80 percent opaque.
        background.setColor(0xCC000000);
        background.setStroke(DisplayUtils.dpToPx(1), Color.WHITE);
        // A 28 dp radius rounds the ends of the pill.
        background.setCornerRadius(DisplayUtils.dpToPx(28));
        setBackground(background);
        shakeIcon = new View(context);
        GradientDrawable phone = new GradientDrawable();
        phone.setColor(Color.WHITE);
        phone.setCornerRadius(DisplayUtils.dpToPx(3));
        shakeIcon.setBackground(phone);
        // The mark is a 14 by 22 dp white rounded rectangle, 8 dp before the text.
        LayoutParams iconParams = new LayoutParams(DisplayUtils.dpToPx(14), DisplayUtils.dpToPx(22));
        iconParams.rightMargin = DisplayUtils.dpToPx(8);
        addView(shakeIcon, iconParams);
        shakeText = new TextView(context);
        shakeText.setTextColor(Color.WHITE);
        shakeText.setTextSize(16);
        addView(shakeText);
    }

    public void setShakeText(String text) {
        shakeText.setText(text);
    }

    public void setShakeIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the text recentres in the space the mark leaves.
        shakeIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Null removes the tap. */
    public void setOnShakeMotionClickListener(OnShakeMotionClickListener listener) {
        // Setting a listener also makes the view clickable.
        setOnClickListener(listener == null ? null : v -> listener.onShakeMotionClick());
    }
}
