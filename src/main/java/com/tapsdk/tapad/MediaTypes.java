package com.tapsdk.tapad;

import okhttp3.MediaType;

/**
 * Convenience constants for HTTP Content-Types
 */
public final class MediaTypes {
    /**
     * The same MediaType instance as HttpConstants.mediaType.
     */
    public static final MediaType mediaType = HttpConstants.mediaType;
}
