package com.taptap.sdk.kit.internal.exception;

/** Stand-in for the login service's error (stubs/). */
public class TapTapException extends Exception {

    public TapTapException(String message) {
        super(message);
    }
}
