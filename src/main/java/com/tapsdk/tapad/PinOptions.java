package com.tapsdk.tapad;

/**
 * Options of a pin request. The timeout defaults to the shortcut action's default, 45 s.
 */
public final class PinOptions {
    public final boolean delegateToDefaultLauncher;
    public final long timeoutMillis;

    public PinOptions(Builder builder) {
        this.delegateToDefaultLauncher = builder.delegateToDefaultLauncher;
        this.timeoutMillis = builder.timeoutMillis;
    }

    public static final class Builder {
        public boolean delegateToDefaultLauncher;
        /**
         * 45_000 ms is 45 s. A builder left untouched gives this timeout and no delegation to the
         * default launcher.
         */
        public long timeoutMillis = 45_000L;
    }
}
