package com.tapsdk.tapad;

import okhttp3.MediaType;

/**
 * Convenience constants for HTTP Content-Types
 */
public final class MediaTypes {
    /**
     * The protobuf body's type.
     */
    public static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");
}
