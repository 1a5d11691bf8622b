package com.tapsdk.tapad;

/** An event of an ad screen, handed to the ad through {@link AdEventHub.AdEventListener}; its details come with the screens. */
public final class VisibilityEvent {
}
