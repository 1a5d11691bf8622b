package com.tapsdk.tapad.oaid;

/**
 * The caller's end of one OAID request: it gets the OAID or the error.
 */
public interface IGetter {
    /**
     * Receives the OAID as the supplier reports it. Failures come through onOAIDGetError instead.
     */
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception e);
}
