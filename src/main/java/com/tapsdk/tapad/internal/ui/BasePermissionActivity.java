/*
 * Base activity for screens that ask for runtime permissions. Each permission result is passed to
 * PermissionComplianceTracker after the normal framework handling.
 */
package com.tapsdk.tapad.internal.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.tapsdk.tapad.PermissionComplianceTracker;
import com.tapsdk.tapad.log.TapADLogger;

/**
 * Base activity that tracks permission results.
 */
public abstract class BasePermissionActivity extends AppCompatActivity {

    @Override
    public final void onRequestPermissionsResult(int requestCode, //NOSONAR
                                                 String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The override is final, so subclasses cannot bypass tracking. A tracking failure is only
        // logged and never reaches the activity.
        try {
            // Track permission result
            PermissionComplianceTracker.getInstance().trackPermissionResult(
                    this, requestCode, permissions, grantResults);
        } catch (Exception e) {
            TapADLogger.e("BasePermissionActivity: Error tracking permission result", e);
        }
    }
}
