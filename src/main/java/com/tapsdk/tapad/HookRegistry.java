package com.tapsdk.tapad;

/** Process-wide state guarded by this class's lock (see TapAdImpl). */
public final class HookRegistry {

    /**
     * Both fields are plain statics, so access outside the class lock may see stale values.
     */
    public static MediaPreConversionHook preConversionHook;
    public static boolean adRecordRegistered;

    private HookRegistry() {
    }
}
