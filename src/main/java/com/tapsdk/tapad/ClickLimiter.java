/*
 * Throttles clicks: allow() accepts a click and records its time only when at least one second has
 * passed since the last accepted click.
 */
package com.tapsdk.tapad;

public final class ClickLimiter {

    private static final long MIN_CLICK_INTERVAL_MS = 1000L;
    public long lastClickTime = 0L;

    public ClickLimiter() {
        this(0);
    }

    public ClickLimiter(int i) {
    }

    public final boolean allow() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastClickTime;
        if (elapsed < MIN_CLICK_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
