package com.tapsdk.tapad;

import com.tapsdk.tapad.oaid.IOAID;

/**
 * The device's OAID once known (from the supplier or read back from OaidCache), and the supplier this device has
 * (null when it has none).
 */
public final class OaidHolder {
    /**
     * Static and volatile: one value is shared by all holders and is visible across threads.
     */
    public static volatile String oaid;

    public IOAID service;
}
