package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

/** Stand-in for the login service's SDK entry (stubs/): records the options; there is no service to reach. */
public final class TapTapSdk {

    public static TapTapSdkOptions options;
    public static TapTapComplianceOptions complianceOptions;

    private TapTapSdk() {
    }

    public static void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions compliance) {
        options = sdkOptions;
        complianceOptions = compliance;
        System.out.println("[login-service] init clientId=" + sdkOptions.clientId);
    }
}
