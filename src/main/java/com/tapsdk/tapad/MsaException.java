package com.tapsdk.tapad;

/**
 * The MSA SDK or the MSA service is missing or failed.
 */
public class MsaException extends OaidException {
    /**
     * A subclass of OaidException, so catching OaidException also catches MSA failures.
     */
    public MsaException(String message) {
        super(message);
    }

    public MsaException(Throwable cause) {
        super(cause);
    }
}
