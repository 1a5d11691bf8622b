package com.tapsdk.tapad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The confirmation before an ad screen closes early: close (no reward), continue watching, or watch another ad
 * ("load more", hidden once there are no more ads).
 */
public class AdPermissionDialog extends DialogFragment {
    public Callback callback;
    public AdInfo adInfo;
    public boolean noMoreAds;
    public String continueText;
    public View loadMoreView;
    /** Run when the dialog has gone, whichever way. */
    public Runnable onDismissAction;

    public static AdPermissionDialog newInstance(Callback callback, AdInfo adInfo, boolean noMoreAds,
            String continueText) {
        AdPermissionDialog dialog = new AdPermissionDialog();
        dialog.callback = callback;
        dialog.adInfo = adInfo;
        // When true, the load-more button is hidden.
        dialog.noMoreAds = noMoreAds;
        dialog.continueText = continueText;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps do not dismiss it; the user has to pick a button.
        setCancelable(false);
        // The neutral button gets no listener here; onStart sets its click.
        return new AlertDialog.Builder(getActivity())
                .setTitle("确认关闭？")
                .setMessage("现在关闭将无法获得奖励")
                .setNegativeButton("关闭广告", (d, which) -> callback.onClose())
                .setPositiveButton(TextUtils.isEmpty(continueText) ? "继续观看" : continueText,
                        (d, which) -> callback.onContinue())
                .setNeutralButton("看下一个", null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here, so that a tap asks for the next ad without closing the dialog.
        loadMoreView = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        // Visibility follows noMoreAds each time the dialog starts.
        loadMoreView.setVisibility(noMoreAds ? View.GONE : View.VISIBLE);
        loadMoreView.setOnClickListener(v -> callback.onLoadMore());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismiss handling, whichever button or call closed it.
        if (onDismissAction != null) {
            onDismissAction.run();
        }
    }

    public interface Callback {
        void onClose();

        void onContinue();

        void onLoadMore();
    }
}
