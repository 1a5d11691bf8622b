package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.ImageInfo;

/** The server's observability config for this process; null until one is received. */
public final class CompassHolder {

    /**
     * Holder idiom: INSTANCE is built the first time it is read, with no locking.
     */
    public static final class InstanceHolder {
        public static final CompassHolder INSTANCE = new CompassHolder();
    }

    /**
     * Volatile, so a config written on one thread is seen whole by readers on others.
     */
    public volatile CompassConfig config;

    /** The splash's images that the server may send: its icon and default background; null until it does. */
    public volatile Assets assets;

    public static final class Assets {
        public Splash splash;
    }

    public static final class Splash {
        public ImageInfo iconImage;
        public ImageInfo defaultBackground;
    }
}
