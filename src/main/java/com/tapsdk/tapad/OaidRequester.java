package com.tapsdk.tapad;

/**
 * The GAID request that owns an OaidResultListener. Its supplier (the Google advertising id service) is not part
 * of this SDK's sources, so nothing makes one.
 */
public final class OaidRequester {
}
