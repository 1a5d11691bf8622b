/*
 * Handles the result of a ShortcutPinner request for a portrait stub activity. On success the
 * activity is finished; on failure the given message is shown on it as a short toast.
 */
package com.tapsdk.tapad;

import android.widget.Toast;

import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

public final class PortraitActivityCallback implements ShortcutPinner.ShortcutCallback {

    public final Stub_Standard_Portrait_Activity activity;

    @Override
    public final void onSuccess() {
        // A successful shortcut pin closes the page.
        this.activity.finish();
    }

    @Override
    public final void onFailure(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public PortraitActivityCallback(Stub_Standard_Portrait_Activity activity) {
        super();
        this.activity = activity;
    }
}
