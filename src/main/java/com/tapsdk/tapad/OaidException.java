package com.tapsdk.tapad;

/**
 * An OAID supplier that is missing or failed.
 */
public class OaidException extends RuntimeException {
    /**
     * Unchecked, so suppliers need no throws clauses; OaidManager catches it as a
     * RuntimeException.
     */
    public OaidException(String message) {
        super(message);
    }

    public OaidException(Throwable cause) {
        super(cause);
    }
}
