/*
 * Fills a row of small text items with the advertised app's developer, version and three page
 * links, hiding each item whose value is empty, then reports the row as shown to the compliance
 * tracker. The items exist from construction; bind only sets their texts, visibility and taps.
 */
package com.tapsdk.tapad.internal.ui.views.compliance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.PermissionComplianceTracker;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

/**
 * The advertised app's compliance line on an ad screen: developer, version, and the privacy policy, permissions and
 * description pages, each opened in the browser. An item the ad lacks is hidden.
 */
public class ComplianceView extends LinearLayout {

    /**
     * Field initialisers run after the superclass constructor, so item() can already use the
     * context and add children; declaration order is the order on the row.
     */
    private final TextView supplierTextView = item();
    private final TextView privacyVersionTextView = item();
    private final TextView privacyTextView = item();
    private final TextView permissionTextView = item();
    private final TextView describeTextView = item();

    public ComplianceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView item() {
        TextView view = new TextView(getContext());
        // 10 sp, the default unit of setTextSize.
        view.setTextSize(10);
        view.setPadding(0, 0, 12, 0);
        addView(view);
        return view;
    }

    public void bind(Activity activity, AdInfo adInfo) {
        AppInfo app = adInfo.appInfo;
        show(supplierTextView, app.developerName, app.developerName);
        // Visibility follows the raw version, not the label: a null version gives the text "版本
        // null", but the item is hidden.
        show(privacyVersionTextView, app.appVersion, "版本 " + app.appVersion);
        link(activity, privacyTextView, "隐私政策", app.privacyUrl);
        link(activity, permissionTextView, "权限信息", app.permissionUrl);
        link(activity, describeTextView, "功能介绍", app.functionDescUrl);
        PermissionComplianceTracker.getInstance().trackComplianceShow(this, adInfo);
    }

    private static void show(TextView view, String value, String text) {
        view.setText(text);
        // isEmpty treats both null and "" as empty.
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    private static void link(Activity activity, TextView view, String label, String url) {
        show(view, url, label);
        // A GONE item receives no taps, so an empty url is never opened.
        view.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }
}
