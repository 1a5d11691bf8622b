package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the compliance service (stubs/). The run sets the code that the service gives each user
 * ({@link #codes}); startup answers the registered callback with it on the main thread, and a user with no code
 * set gets no answer, as while the service's own screens are open.
 */
public final class TapTapCompliance {

    public static final Map<String, Integer> codes = new ConcurrentHashMap<>();
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static TapTapComplianceCallback callback;

    private TapTapCompliance() {
    }

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    public static void startup(Activity activity, final String userId) {
        calls.add("startup " + userId);
        final Integer code = codes.get(userId);
        if (code == null || callback == null) {
            return;
        }
        final TapTapComplianceCallback target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onComplianceResult(code, Collections.<String, Object>emptyMap());
            }
        });
    }

    public static void exit() {
        calls.add("exit");
    }
}
