/*
 * Maps the device's active connection to a short string code. It checks for no connection first,
 * then for Wi-Fi, then takes the mobile radio type from TelephonyHelper and groups it into 3G, 4G
 * and 5G.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtils {
    /**
     * The connection as a code: "0" none, "2" Wi-Fi, "3" 3G, "4" 4G, "5" 5G, "1" other or unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both lead to "0", as does a
        // network that exists but is not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return "0";
        }
        // Checked before the radio type, so a device on Wi-Fi reports "2" whatever its mobile
        // network is.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "2";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (TelephonyHelper.getNetworkType(context, tm, null)) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE here, so it reports "4".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5";
            // Any type not listed, such as GPRS or EDGE, falls through to "1".
            default:
                return "1";
        }
    }
}
