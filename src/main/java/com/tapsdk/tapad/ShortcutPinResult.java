/*
 * Holds one pin outcome. In the focus fallback a success carries source PINNED_SHORTCUTS_QUERY,
 * verifiedPinned true and a message in errorMessage, so that field is not set only on failure.
 */
package com.tapsdk.tapad;

/**
 * The result of one shortcut pin request.
 */
public final class ShortcutPinResult {
    public final String shortcutId;
    public final ResultCode resultCode;
    public final CallbackSource source;
    public final boolean verifiedPinned;
    public final String errorMessage;

    public ShortcutPinResult(String shortcutId, ResultCode resultCode, CallbackSource source,
                             boolean verifiedPinned, String errorMessage) {
        this.shortcutId = shortcutId;
        this.resultCode = resultCode;
        this.source = source;
        this.verifiedPinned = verifiedPinned;
        this.errorMessage = errorMessage;
    }
}
