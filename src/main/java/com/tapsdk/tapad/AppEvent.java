package com.tapsdk.tapad;

/** Base of the events that ad views hand to a presenter or a timer ({@code dispatchEvent}, {@code handleEvent}). */
public abstract class AppEvent {
}
