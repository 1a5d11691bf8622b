/*
 * Holds the keyframe list behind an animatable value; the single-value constructor wraps one value
 * in a one-element immutable singletonList.
 */
package com.tapsdk.tapad;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class KeyframeValues<V, O> implements AnimatableValue<V, O> {
    public final List<Keyframe<V>> keyframes;

    public KeyframeValues(V value) {
        this(Collections.singletonList(new Keyframe<>(value)));
    }

    public KeyframeValues(List<Keyframe<V>> keyframes) {
        this.keyframes = keyframes;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        // An empty list yields an empty string; otherwise e.g. two keyframes give "values=[k1,
        // k2]" from each keyframe's toString.
        if (!keyframes.isEmpty()) {
            sb.append("values=").append(Arrays.toString(keyframes.toArray()));
        }
        return sb.toString();
    }
}
