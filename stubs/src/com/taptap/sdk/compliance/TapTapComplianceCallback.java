package com.taptap.sdk.compliance;

import java.util.Map;

/** Stand-in for the compliance service's result callback (stubs/). */
public interface TapTapComplianceCallback {

    void onComplianceResult(int code, Map<String, ?> extra);
}
