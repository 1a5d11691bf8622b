package com.tapsdk.tapad;

/** The ad view is going away: its presenter or timer drops what it holds. */
public final class DestroyEvent extends AppEvent {
}
