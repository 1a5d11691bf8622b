/*
 * EventBuilder whose overridden setters return SpaceEventBuilder so chains keep access to
 * setSpaceId, which adds space_id; build checks that request_id, track_id, ad_type, space_id and
 * timestamp are present before delegating to EventBuilder.build.
 */
package com.tapsdk.tapad;

import java.util.HashMap;

public final class SpaceEventBuilder extends EventBuilder {
    @Override
    public final SpaceEventBuilder adType(AdType adType) {
        super.adType(adType);
        return this;
    }

    @Override
    public final SpaceEventBuilder trackId(String trackId) {
        super.trackId(trackId);
        return this;
    }

    @Override
    public final SpaceEventBuilder requestId(String requestId) {
        super.requestId(requestId);
        return this;
    }

    public final SpaceEventBuilder setSpaceId(long spaceId) {
        params.put("space_id", spaceId);
        return this;
    }

    @Override
    public final HashMap build() {
        requireKeys("request_id", "track_id", "ad_type", "space_id", "timestamp");
        return super.build();
    }
}
