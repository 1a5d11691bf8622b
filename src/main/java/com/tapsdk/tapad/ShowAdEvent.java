package com.tapsdk.tapad;

import java.util.HashMap;

/** Posted on {@link InstallEventBus} when an ad is shown again; {@code params} holds it under "ad_info". */
public final class ShowAdEvent {
    /**
     * Kept as passed, not copied, so later changes to the map are seen by subscribers.
     */
    public final HashMap params;

    public ShowAdEvent(HashMap params) {
        this.params = params;
    }
}
