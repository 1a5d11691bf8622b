package com.tapsdk.tapad.oaid;

/**
 * One supplier of the device's OAID (a vendor service or an SDK).
 */
public interface IOAID {
    /** Throws an OaidException when this device does not have the supplier. */
    void supported();

    /**
     * The result comes through the getter, not a return value, so it can arrive later.
     */
    void doGet(IGetter getter);

    String getName();
}
