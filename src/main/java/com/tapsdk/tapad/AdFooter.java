/*
 * Builds the footer view of a download ad: a centered LinearLayout holding one white 11sp TextView
 * with the app's size and version. The layout gets a semi-transparent black background unless the
 * config turns it off.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

/** The footer of a download ad: the app's size and version under its card. */
public final class AdFooter {

    public static final class Config {
        public boolean enabled = true;
        public boolean withBackground = true;
        public boolean expanded = true;
    }

    public final LinearLayout view;

    public static boolean isAvailable() {
        return true;
    }

    public AdFooter(Context context, Config config, AdInfo adInfo) {
        view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER);
        view.setEnabled(config.enabled);
        if (config.withBackground) {
            view.setBackgroundColor(0x66000000);
        }
        AppInfo app = adInfo.appInfo;
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(11);
        String size = app != null && !TextUtils.isEmpty(app.apkSizeText) ? "\u5927\u5c0f " + app.apkSizeText : "";
        String version = app != null && !TextUtils.isEmpty(app.appVersion) ? "\u7248\u672c " + app.appVersion : "";
        // Each part is empty when appInfo or its field is missing. The " | " separator is added
        // only when both parts are present, so with only a version the text is just that part, and
        // with neither the text is empty.
        text.setText(TextUtils.isEmpty(size) || TextUtils.isEmpty(version) ? size + version : size + " | " + version);
        view.addView(text);
    }
}
