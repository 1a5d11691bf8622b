/*
 * Returns whatever EnumArrays.ofSize produces for a size of 3.
 */
package com.tapsdk.tapad;

public final class ValueArrays {
    public static int[] _values() {
        return EnumArrays.ofSize(3);
    }
}
