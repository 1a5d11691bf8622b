package com.tapsdk.tapad.internal.reward.views;

public final class RewardEventDispatcher {

    /**
     * Left empty on purpose; callers may pass any listener or code, null included.
     */
    public static void dispatchEvent(RewardPopupDialog.Callback listener, int eventCode) {
        // No-op: events are not forwarded here.
    }
}
