package com.tapsdk.tapad.internal.reward.views;

import android.view.View;

/**
 * The popup's close control: tells the listener; nothing happens without one.
 */
public final class CloseClickListener implements View.OnClickListener {

    public final RewardPopupDialog dialog;

    public CloseClickListener(RewardPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Without a callback the click is dropped; the popup does not dismiss itself here.
        if (dialog.callback != null) {
            dialog.callback.onCloseClick();
        }
    }
}
