/*
 * Mutable holder for a start value and an end value of the same type.
 */
package com.tapsdk.tapad;

public final class ValuePair<T> {
    public T startValue;
    public T endValue;
}
