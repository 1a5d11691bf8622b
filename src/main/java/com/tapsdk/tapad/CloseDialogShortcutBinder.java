/*
 * Adds a shortcut offer to the close dialog by placing a text view beside the continue button in
 * its parent. A tap dismisses the dialog, marks the activity, and hands the ad's click-monitor
 * data to ShortcutPinner with the given style.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

/**
 * Offers the ad's shortcut in the close dialog, beside its continue button: a tap pins it through
 * ShortcutPinner, and the page closes once it is pinned.
 */
public final class CloseDialogShortcutBinder {

    public static void bind(Dialog dialog, int style) {
        Activity owner = ActivityExclusions.getActivity(dialog.getContext());
        View continueView = dialog.findViewById(R.id.tapad_reward_dialog_continue);
        // A dialog not owned by the portrait stub activity, or one with no continue view, is left
        // unchanged.
        if (!(owner instanceof Stub_Standard_Portrait_Activity) || continueView == null) {
            return;
        }
        Stub_Standard_Portrait_Activity activity = (Stub_Standard_Portrait_Activity) owner;
        AdInfo info = activity.adInfo;
        ShortcutAction action = Stub_Standard_Portrait_Activity.getShortcutAction(info);
        TextView offer = new TextView(dialog.getContext());
        // The offer text carries the short label of the ad's shortcut action.
        offer.setText("添加「" + action.shortLabel + "」到桌面");
        offer.setTextColor(Color.WHITE);
        offer.setBackgroundColor(0xFFFF5A1F);
        offer.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(8);
        offer.setPadding(padding, padding, padding, padding);
        offer.setOnClickListener(v -> {
            // The dialog is dismissed first, so the pin flow starts with the dialog already gone.
            dialog.dismiss();
            activity.shortcutTriggered = true;
            // Absent parts get defaults: interaction type 0 when there is no button interaction
            // info, and a null request id when there is no track-back data.
            RequestParams params = new RequestParams(action, info.clickMonitorUrls,
                    info.getClickMonitorHeaderListWrapper(),
                    info.btnInteractionInfo == null ? 0 : info.btnInteractionInfo.interactionType,
                    info.trackBackData == null ? null : info.trackBackData.requestId);
            ShortcutPinner.start(activity, info.trackId, params, new ShortcutConfig(style),
                    new PortraitActivityCallback(activity));
        });
        ((ViewGroup) continueView.getParent()).addView(offer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
