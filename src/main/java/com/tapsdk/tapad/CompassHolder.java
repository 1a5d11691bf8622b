package com.tapsdk.tapad;

/** The server's observability config for this process; null until one is received. */
public final class CompassHolder {

    public static final class InstanceHolder {
        public static final CompassHolder INSTANCE = new CompassHolder();
    }

    public volatile CompassConfig config;
}
