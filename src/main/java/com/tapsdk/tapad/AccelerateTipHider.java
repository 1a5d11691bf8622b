/*
 * Hides the accelerate tip view from a TimerTask: run executes on the timer's thread, so the view
 * change is posted to the activity's UI thread.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import java.util.TimerTask;

public final class AccelerateTipHider extends TimerTask {
    public final Activity activity;

    public AccelerateTipHider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity can start finishing between the post and this
                // runnable.
                if (activity.isFinishing()) return;
                final View tip = activity.findViewById(R.id.tapad_accelerate_tip);
                tip.setVisibility(View.GONE);
            }
        });
    }
}
