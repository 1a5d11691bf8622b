package com.tapsdk.tapad;

/** Posted on {@link InstallEventBus} when an app that an ad downloaded is found installed. */
public final class AppInstalledEvent {
    /**
     * Final and set once; it is the only thing that tells receivers which app was installed.
     */
    public final String packageName;

    public AppInstalledEvent(String packageName) {
        this.packageName = packageName;
    }
}
