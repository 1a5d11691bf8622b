/*
 * Maps reward type 1, 2 or 3 to its name; any other value throws a NullPointerException.
 */
package com.tapsdk.tapad;

public final class RewardStates {
    public static String typeName(int type) {
        switch (type) {
            case 1:
                return "DEFAULT";
            case 2:
                return "SKIPPABLE";
            case 3:
                return "END";
        }
        throw null;
    }
}
