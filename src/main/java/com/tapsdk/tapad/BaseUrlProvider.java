package com.tapsdk.tapad;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/** The ad server's base URLs that the SDK knows, and the context it was initialised with. */
public final class BaseUrlProvider {

    /**
     * A single entry; isKnownUrl checks every one.
     */
    public static final List<String> hosts = Collections.singletonList(SdkConstants.API_BASE_URL);

    public static final class InstanceHolder {
        public static final BaseUrlProvider INSTANCE = new BaseUrlProvider();
    }

    /**
     * Held weakly so the provider does not keep the context alive; get() may return null.
     */
    public volatile WeakReference<Context> contextRef = new WeakReference<>(null);

    /** True when the URL is under one of the known base URLs. */
    public static boolean isKnownUrl(String url) {
        for (String host : hosts) {
            // An empty host is skipped, since every URL starts with the empty string.
            if (!host.isEmpty() && url.startsWith(host)) {
                return true;
            }
        }
        return false;
    }

    public void registerContext(Context context) {
        contextRef = new WeakReference<>(context);
    }
}
