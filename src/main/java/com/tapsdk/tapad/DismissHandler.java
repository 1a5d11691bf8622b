/*
 * On dismiss of a reminder dialog, removes it from its manager's dialog map, records a dismiss
 * tracking event with how long the dialog was shown, then notifies the optional listener.
 */
package com.tapsdk.tapad;

import android.content.DialogInterface;

import com.tapsdk.tapad.model.entities.AdInfo;


/** A reminder dialog has gone: it leaves its manager, the dismiss is reported, and the listener hears it. */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final ApkOpenDialogManager manager;
    public final ApkOpenDialogManager.DialogListener listener;
    public final String trackBackId;
    public final String trackId;
    public final String dialogType;
    public final String dialogId;
    /**
     * Wall-clock milliseconds at which the dialog was shown; the dismiss event's duration is
     * measured from it.
     */
    public final long showTime;

    public DismissHandler(ApkOpenDialogManager manager, AdInfo adInfo, ApkOpenDialogManager.DialogListener listener,
            String trackBackId, String trackId, String dialogType, String dialogId, long showTime) {
        this.manager = manager;
        this.listener = listener;
        this.trackBackId = trackBackId;
        this.trackId = trackId;
        this.dialogType = dialogType;
        this.dialogId = dialogId;
        this.showTime = showTime;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        synchronized (manager) {
            // Matches by identity, so every map entry whose value is this dialog is dropped
            // whatever its key; the manager object is locked while removing.
            manager.dialogs.values().removeIf(shown -> shown == dialog);
        }
        // Example: shown at 10000 and dismissed at 13500 gives a duration of 3500 ms; button text
        // and result are null.
        EventTracker.getInstance().trackEvent(trackBackId, trackId, dialogType, dialogId, "dismiss", null, null,
                System.currentTimeMillis() - showTime, null);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
