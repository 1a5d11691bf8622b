/*
 * Records permission and compliance-area analytics events and hands them to EventTracker. A
 * permission flow takes two calls. trackPermissionRequest stores a PendingRequest under a fixed
 * request code and emits one request event per permission. trackPermissionResult then removes that
 * entry, measures the elapsed time and emits one grant event per permission. trackComplianceShow
 * reports which compliance text views are visible and, through reflection, wraps their click
 * listeners so that clicks are reported before the original handler runs. Once registerLifecycle
 * has run, the lifecycle callbacks keep a weak reference to the front activity and drop pending
 * requests older than 60 seconds on each resume.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.internal.ui.views.compliance.ComplianceView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 权限动态申请和应用合规相关事件追踪管理器
 * 
 * 用于追踪：
 * - permission_request: 权限请求事件
 * - permission_grant: 权限授予事件
 * - compliance_show: 合规区域展示
 */
public final class PermissionComplianceTracker implements Application.ActivityLifecycleCallbacks {
    
    // Request code under which permission requests are stored
    private static final int PERMISSION_REQUEST_CODE = 10001;
    
    // Permission group mapping
    public static final HashMap<String, String> PERMISSION_GROUP_MAP = new HashMap<>();
    static {
        // Notification permission
        PERMISSION_GROUP_MAP.put("android.permission.POST_NOTIFICATIONS", "notification");
        
        // Location permission
        PERMISSION_GROUP_MAP.put("android.permission.ACCESS_FINE_LOCATION", "location");
        // Both location permissions share one group, so fine and coarse requests are reported
        // under the same label.
        PERMISSION_GROUP_MAP.put("android.permission.ACCESS_COARSE_LOCATION", "location");
        
        // Phone state permission
        PERMISSION_GROUP_MAP.put("android.permission.READ_PHONE_STATE", "phone_state");
        
        // Storage permission
        PERMISSION_GROUP_MAP.put("android.permission.WRITE_EXTERNAL_STORAGE", "storage");
        PERMISSION_GROUP_MAP.put("android.permission.READ_EXTERNAL_STORAGE", "storage");
    }
    
    // Pending permission requests to track
    public final ConcurrentHashMap<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    
    // Request time of each requested permission
    public final ConcurrentHashMap<String, Long> permissionRequestTimes = new ConcurrentHashMap<>();
    
    // Shown compliance views keyed by hash code, held weakly to avoid memory leaks
    public final ConcurrentHashMap<Integer, WeakReference<ComplianceView>> complianceViews = new ConcurrentHashMap<>();
    
    // Current activity reference
    public WeakReference<Activity> currentActivity;
    
    /**
     * Flipped once by registerLifecycle, so this instance is registered for lifecycle callbacks at
     * most once.
     */
    public final AtomicBoolean registered = new AtomicBoolean(false);
    
    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully constructed tracker to
     * other threads.
     */
    public static volatile PermissionComplianceTracker instance;
    
    /**
     * Start time and ids of one outstanding permission request; the entries this class creates
     * leave both ids null.
     */
    public static final class PendingRequest {
        public String requestId;
        public String trackId;
        public long startTime;
    }
    
    /**
     * Lazily creates the shared tracker. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static PermissionComplianceTracker getInstance() {
        if (instance == null) {
            synchronized (PermissionComplianceTracker.class) {
                if (instance == null) {
                    instance = new PermissionComplianceTracker();
                }
            }
        }
        return instance;
    }
    
    public PermissionComplianceTracker() {
        // Main-looper handler, created but not retained
        new Handler(Looper.getMainLooper());
    }
    
    /**
     * Get visible compliance items from ComplianceView
     * Uses reflection to access private fields
     */
    @NonNull
    public static ArrayList<String> getVisibleComplianceItems(@NonNull ComplianceView complianceView) {
        // Filled in a fixed order, with one label per visible view. When no view is visible, the
        // result is an empty list, not null.
        ArrayList<String> items = new ArrayList<>();
        try {
            // Use reflection to check visibility of each view
            if (isViewVisible(complianceView, "privacyTextView")) {
                items.add("privacy_policy");
            }
            if (isViewVisible(complianceView, "permissionTextView")) {
                items.add("permissions");
            }
            if (isViewVisible(complianceView, "describeTextView")) {
                items.add("app_info");
            }
            if (isViewVisible(complianceView, "privacyVersionTextView")) {
                items.add("app_version");
            }
            if (isViewVisible(complianceView, "supplierTextView")) {
                items.add("developer_info");
            }
        } catch (Exception e) {
            TapADLogger.e("PermissionComplianceTracker: Error getting compliance show items", e);
        }
        return items;
    }
    
    /**
     * Looks the field up by name on ComplianceView itself. A missing field, a value that is not a
     * View, a null view, or an invisible or gone view all yield false.
     */
    public static boolean isViewVisible(@NonNull ComplianceView view, @NonNull String fieldName) {
        try {
            Field field = ComplianceView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            View subView = (View) field.get(view);
            return subView != null && subView.getVisibility() == View.VISIBLE;
        } catch (Exception e) {
            return false;
        }
    }
    
    public final void trackPermissionResult(@NonNull Activity activity, int requestCode, 
                                        @Nullable String[] permissions, @Nullable int[] grantResults) {
        // A result whose arrays are missing or differ in length is dropped, because each
        // permission is paired with the grant result at the same index.
        if (permissions == null || grantResults == null || permissions.length != grantResults.length) {
            return;
        }
        try {
            // Remove pending request
            PendingRequest pendingRequest = pendingRequests.remove(requestCode);
            if (pendingRequest == null) {
                // Create a temporary pending request if not found
                pendingRequest = new PendingRequest();
                // With no stored request, the start is backdated by one second, so responseTimeMs
                // comes out near 1000 rather than 0.
                pendingRequest.startTime = System.currentTimeMillis() - 1000; // 1 second ago
            }
            
            // Computed once, so every permission in the same result reports the same response
            // time.
            long responseTimeMs = System.currentTimeMillis() - pendingRequest.startTime;
            
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                
                // Get permission group
                String permissionGroup = PERMISSION_GROUP_MAP.get(permission);
                // Permissions absent from PERMISSION_GROUP_MAP, for example CAMERA, are reported
                // under the group other.
                if (permissionGroup == null) {
                    permissionGroup = "other";
                }
                
                // Determine grant result
                String grantResult;
                if (granted) {
                    grantResult = "allow";
                } else {
                    // Check if user selected "never ask again"
                    boolean shouldShowRequestRationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    // A denial with no rationale to show is classed as never_ask_again; a denial
                    // where a rationale should be shown is a plain deny.
                    if (!shouldShowRequestRationale) {
                        grantResult = "never_ask_again";
                    } else {
                        grantResult = "deny";
                    }
                }
                
                // Track permission_grant event
                EventTracker.getInstance().trackPermissionGrant(
                    pendingRequest.requestId,
                    pendingRequest.trackId,
                    permissionGroup,
                    permission,
                    granted,
                    responseTimeMs,
                    grantResult
                );
            }
            
        } catch (Exception e) {
            TapADLogger.e("PermissionComplianceTracker: Error tracking permission result", e);
        }
    }
    
    public final void registerLifecycle(@NonNull Context context) {
        // Only the first caller gets past this check. The flag stays set even when the application
        // context is not an Application, so later calls do not retry registration.
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        }
    }
    
    /**
     * 追踪合规区域展示
     */
    public final void trackComplianceShow(@Nullable ComplianceView complianceView, @Nullable AdInfo adInfo) {
        // Both arguments are needed: the view supplies the visible items and click targets, and
        // the ad supplies the request and track ids.
        if (complianceView == null || adInfo == null) {
            return;
        }
        
        try {
            // Store compliance view for later use
            complianceViews.put(complianceView.hashCode(), new WeakReference<>(complianceView));
            
            // Get visible compliance items
            ArrayList<String> items = getVisibleComplianceItems(complianceView);
            
            // Get request info from adInfo
            TrackBackData trackBackData = adInfo.trackBackData;
            // Ads without trackBackData are still reported, with a null request id.
            String requestId = trackBackData != null ? trackBackData.requestId : null;
            String trackId = adInfo.trackId;
            
            // Track compliance_show event
            EventTracker.getInstance().trackComplianceShow(requestId, trackId, items);
            
            // Also set up click listeners with tracking
            try {
                // The show event has already been sent, and each bind catches its own errors, so a
                // binding failure never suppresses it. Only three of the five checked views get
                // click tracking. Their click labels differ from the show labels, for example
                // permission_info here versus permissions.
                bindClickTracking(complianceView, "privacyTextView", adInfo, "privacy_policy");
                bindClickTracking(complianceView, "permissionTextView", adInfo, "permission_info");
                bindClickTracking(complianceView, "describeTextView", adInfo, "app_description");
            } catch (Exception e) {
                TapADLogger.e("PermissionComplianceTracker: Error setting up compliance click listeners", e);
            }
            
        } catch (Exception e) {
            TapADLogger.e("PermissionComplianceTracker: Error tracking compliance view show", e);
        }
    }
    
    /**
     * Wraps the field's existing click listener so that a tracking event fires before the original
     * handler runs. A listener that reflection cannot read is left in place, untracked.
     */
    public final void bindClickTracking(@NonNull ComplianceView complianceView, @NonNull String fieldName, 
                                   @NonNull AdInfo adInfo, @NonNull String complianceType) {
        try {
            Field field = ComplianceView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            View targetView = (View) field.get(complianceView);
            // A field that holds no view leaves nothing to wrap.
            if (targetView == null) {
                return;
            }
            
            // Save the original click listener
            View.OnClickListener originalListener = null;
            try {
                // Try to get the original listener using reflection
                java.lang.reflect.Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
                getListenerInfo.setAccessible(true);
                Object listenerInfo = getListenerInfo.invoke(targetView);
                Field listenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
                listenerField.setAccessible(true);
                originalListener = (View.OnClickListener) listenerField.get(listenerInfo);
            } catch (Exception ignored) {
                // Not accessible: the view keeps its own listener, untracked, so its click still works
                return;
            }
            
            // The wrapper chains to the listener read before replacement. A view with no listener
            // gets a wrapper that only tracks. Binding the same view again wraps the earlier
            // wrapper, so one click is then reported once per bind.
            final View.OnClickListener finalOriginalListener = originalListener;
            // The lambda keeps adInfo and complianceType, so the ids and URLs sent on click belong
            // to the ad passed at bind time.
            targetView.setOnClickListener(v -> trackComplianceClick(adInfo, complianceType, finalOriginalListener, v));
            
        } catch (Exception e) {
            TapADLogger.e("PermissionComplianceTracker: Error setting click listener for ".concat(fieldName), e);
        }
    }
    
    private void trackComplianceClick(@NonNull AdInfo adInfo, @NonNull String complianceType, 
                                       @Nullable View.OnClickListener originalListener, @NonNull View clickedView) {
        try {
            // Privacy and permission clicks carry the ad's matching URL, or null when appInfo is
            // absent; app_description and any other type report nothing.
            TrackBackData trackBackData = adInfo.trackBackData;
            String requestId = trackBackData != null ? trackBackData.requestId : null;
            String trackId = adInfo.trackId;
            
            // Track based on compliance type
            switch (complianceType) {
                case "privacy_policy":
                    String privacyUrl = adInfo.appInfo != null ? adInfo.appInfo.privacyUrl : null;
                    EventTracker.getInstance().trackPrivacyPolicyClick(requestId, trackId, privacyUrl);
                    break;
                case "permission_info":
                    String permissionUrl = adInfo.appInfo != null ? adInfo.appInfo.permissionUrl : null;
                    EventTracker.getInstance().trackPermissionInfoClick(requestId, trackId, permissionUrl);
                    break;
                case "app_description":
                    // No specific URL for app_description
                    break;
            }
        } catch (Exception e) {
            TapADLogger.e("PermissionComplianceTracker: Error tracking compliance click", e);
        }
        
        // Call original click listener
        if (originalListener != null) {
            // This runs after the try block, so a tracking failure never blocks the original
            // click, while an exception thrown by the original listener still reaches the caller.
            originalListener.onClick(clickedView);
        }
    }
    
    
    /**
     * 追踪权限请求事件
     */
    public final void trackPermissionRequest(@Nullable String[] permissions) {
        // A null or empty array records nothing and leaves any earlier pending request in place.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        try {
            // Store pending request
            PendingRequest pendingRequest = new PendingRequest();
            pendingRequest.startTime = System.currentTimeMillis();
            pendingRequest.requestId = null;
            pendingRequest.trackId = null;
            // Always stored under the same code, so a new request replaces any request still
            // pending. A result is matched only when it arrives with requestCode 10001.
            pendingRequests.put(PERMISSION_REQUEST_CODE, pendingRequest);
            
            // Track each permission request
            for (String permission : permissions) {
                String permissionGroup = PERMISSION_GROUP_MAP.get(permission);
                if (permissionGroup == null) {
                    permissionGroup = "other";
                }
                // Each request for the same permission overwrites its earlier time.
                permissionRequestTimes.put(permission, System.currentTimeMillis());
                // Track permission_request event
                EventTracker.getInstance().trackPermissionRequest(
                    permissionGroup,
                    permission
                );
            }
            
        } catch (Exception e) {
            TapADLogger.e("PermissionComplianceTracker: Error tracking permission request", e);
        }
    }

    @Override
    public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // No operation needed
    }
    
    @Override
    public final void onActivityStarted(@NonNull Activity activity) {
        // Set on both start and resume, so the reference follows whichever activity came to the
        // front last.
        currentActivity = new WeakReference<>(activity);
    }
    
    @Override
    public final void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        
        // Drop expired pending permission requests
        long currentTime = System.currentTimeMillis();
        // ConcurrentHashMap iterators tolerate removal during the loop, so expired entries can be
        // dropped while iterating.
        for (ConcurrentHashMap.Entry<Integer, PendingRequest> entry : pendingRequests.entrySet()) {
            PendingRequest pendingRequest = entry.getValue();
            long elapsed = currentTime - pendingRequest.startTime;
            // Timeout after 60 seconds
            if (elapsed > 60000) {
                // Example: a request started at 0 and a resume at 61000 ms gives 61000 > 60000, so
                // the entry is removed and a later result takes the one-second fallback.
                pendingRequests.remove(entry.getKey());
            }
        }
    }
    
    @Override
    public final void onActivityPaused(@NonNull Activity activity) {
        // No operation needed
    }
    
    @Override
    public final void onActivityStopped(@NonNull Activity activity) {
        // No operation needed
    }
    
    @Override
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        // No operation needed
    }
    
    @Override
    public final void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the reference only when the destroyed activity is the one held, so destroying a
        // background activity keeps the current reference.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null;
        }
    }
}
