package com.tapsdk.tapad;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Holds download listeners strongly while their download runs, as the presenter's views may be their only holder. */
public final class ViewLifecycle {

    /**
     * An identity set: listeners are held by reference, so equals is never used. Each attach needs
     * a detach, or the listener stays held.
     */
    private static final Set<Object> attached = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    private ViewLifecycle() {
    }

    public static void attach(Object listener) {
        attached.add(listener);
    }

    public static void detach(Object listener) {
        attached.remove(listener);
    }
}
