/*
 * Builds the floating entry as a TextView and adds it to the activity's content frame at the lower
 * right, 16dp from the right and 220dp from the bottom. It sets no click listener, so the caller
 * attaches one.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The floating entry of popup style 5, over the video's lower right: it offers the ad's shortcut,
 * or the ad's button when there is no shortcut to offer.
 */
public final class ShortcutEntryFactory {

    public static View create(Activity activity, AdInfo adInfo, boolean shortcutEnabled) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Without a content frame or an ad nothing is added and null comes back, so callers must
        // check the result.
        if (content == null || adInfo == null) {
            return null;
        }
        TextView entry = new TextView(activity);
        // The ad's button name is shown only without the shortcut; an empty name falls back to the
        // fixed label.
        String label = TextUtils.isEmpty(adInfo.btnName) ? "立即查看" : adInfo.btnName;
        entry.setText(shortcutEnabled ? "添加到桌面" : label);
        entry.setTextColor(Color.WHITE);
        entry.setTextSize(14);
        entry.setBackgroundColor(0xE6FF5A1F);
        int padding = DisplayUtils.dpToPx(10);
        entry.setPadding(padding, padding / 2, padding, padding / 2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        params.rightMargin = DisplayUtils.dpToPx(16);
        params.bottomMargin = DisplayUtils.dpToPx(220);
        content.addView(entry, params);
        return entry;
    }
}
