/*
 * Decides whether the app may read phone state, accepting READ_PHONE_STATE or its newer
 * alternatives and, for hasPhoneStateAccess, carrier privileges, and uses that decision to read
 * the network type. getNetworkType returns NETWORK_TYPE_UNKNOWN when access is missing or the
 * query throws, passing the exception to an optional callback.
 */
package com.tapsdk.tapad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * <p>Telephony 相关的权限与查询工具。</p>
 *
 * <p>{@link TelephonyManager#hasCarrierPrivileges()} 抛出的 SecurityException
 * 在此捕获，不向调用方抛出。</p>
 */
public final class TelephonyHelper {

    /** 是否已持有 READ_PHONE_STATE（含 Android 13 / 12 的替代权限）。 */
    public static boolean hasPhoneStatePermission(Context context) {
        if (context == null) return false;
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) return true;
        // Checked in order: READ_PHONE_STATE on any version, then READ_BASIC_PHONE_STATE from API
        // 33, then READ_PRECISE_PHONE_STATE from API 31; e.g. on API 32 only the first and last
        // can grant access.
        if (Build.VERSION.SDK_INT >= 33
                && hasPermission(context, Manifest.permission.READ_BASIC_PHONE_STATE)) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 31
                && hasPermission(context, Manifest.permission.READ_PRECISE_PHONE_STATE);
    }

    /**
     * 能否调用 {@code TelephonyManager#getNetworkType()} 等相关接口。
     * 与 {@link #hasPhoneStatePermission(Context)} 类似，但额外考虑 carrier 权限。
     */
    public static boolean hasPhoneStateAccess(Context context, TelephonyManager tm) {
        if (tm == null || context == null) return false;
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) return true;
        if (Build.VERSION.SDK_INT >= 33
                && hasPermission(context, Manifest.permission.READ_BASIC_PHONE_STATE)) return true;
        if (Build.VERSION.SDK_INT >= 31
                && hasPermission(context, Manifest.permission.READ_PRECISE_PHONE_STATE)) return true;
        // Carrier privileges are the last resort from API 22; below that, without one of the
        // permissions, the answer is false.
        if (Build.VERSION.SDK_INT >= 22) {
            try {
                return tm.hasCarrierPrivileges();
            } catch (SecurityException e) {
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context, TelephonyManager tm, ExceptionCallback callback) {
        if (!hasPhoneStateAccess(context, tm)) return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        // From Android 7.0 getDataNetworkType is used; older versions use the deprecated
        // getNetworkType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return tm.getDataNetworkType();
            } catch (Exception e) {
                if (callback != null) callback.onException(e);
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
        } else {
            int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            if (hasPhoneStateAccess(context, tm)) {
                try {
                    type = tm.getNetworkType();
                } catch (Exception e) {
                    if (callback != null) callback.onException(e);
                }
            }
            return type;
        }
    }

    @FunctionalInterface
    public interface ExceptionCallback {
        void onException(Exception e);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Does not check context for null; the public methods above return false for a null
        // context before calling it.
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
