/*
 * Reports a cancelled reminder dialog as a "cancel" event, with the dialog's ids and how long it
 * was on screen.
 */
package com.tapsdk.tapad;

import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;

/** A reminder dialog was cancelled: the cancel is reported; its dismiss follows. */
public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final String trackBackId;
    public final String trackId;
    public final String dialogType;
    public final String dialogId;
    public final long showTime;

    public CancelHandler(ApkOpenDialogManager manager, AdInfo adInfo, ApkOpenDialogManager.DialogListener listener,
            String trackBackId, String trackId, String dialogType, String dialogId, long showTime) {
        this.trackBackId = trackBackId;
        this.trackId = trackId;
        this.dialogType = dialogType;
        this.dialogId = dialogId;
        this.showTime = showTime;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The duration is in milliseconds and is meaningful only when showTime was taken from
        // System.currentTimeMillis when the dialog was shown.
        EventTracker.getInstance().trackEvent(trackBackId, trackId, dialogType, dialogId, "cancel", null, null,
                System.currentTimeMillis() - showTime, null);
    }
}
