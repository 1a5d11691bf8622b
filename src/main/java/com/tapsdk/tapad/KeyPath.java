/*
 * Matches a path of string keys against the content of a Lottie composition depth by depth, where
 * "*" fits any single key and "**" fits any run of keys. matches decides whether the key at a
 * depth completes the path, getMatchType sorts the step at a depth into one of three codes, and
 * matchesOrWildcard tests whether a key fits the segment at that depth. The key "__container"
 * passes the last two checks unconditionally. resolved holds the element found for the path and is
 * carried over by the copy constructor.
 */
package com.tapsdk.tapad;

import com.airbnb.lottie.model.KeyPathElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class KeyPath {
    public final List<String> keys;
    public KeyPathElement resolved;

    public KeyPath(KeyPath keyPath) {
        // The keys are copied into a new ArrayList, while resolved is shared with the source.
        this.keys = new ArrayList<>(keyPath.keys);
        this.resolved = keyPath.resolved;
    }

    public KeyPath(String... keys) {
        // Arrays.asList returns a fixed-size list backed by the array, so this list cannot grow.
        this.keys = Arrays.asList(keys);
    }

    /**
     * A plain or "*" segment completes the path only at the last depth, or the one before a
     * trailing "**". A "**" completes it when the next segment equals key and is last (or is
     * followed only by "**"). For keys [a, **, c], depth 1 with key "c" returns true.
     */
    public boolean matches(int depth, String key) {
        if (depth >= this.keys.size()) {
            return false;
        } else {
            boolean isLastDepth = depth == keys.size() - 1;
            String segment = this.keys.get(depth);
            boolean isGlobstarSegment = segment.equals("**");
            if (!isGlobstarSegment) {
                boolean segmentMatches = segment.equals(key) || segment.equals("*");
                return (isLastDepth || depth == keys.size() - 2 && keys.get(keys.size() - 1).equals("**")) && segmentMatches;
            } else {
                if (!isLastDepth && this.keys.get(depth + 1).equals(key)) {
                    return depth == keys.size() - 2
                            || depth == keys.size() - 3 && this.keys.get(keys.size() - 1).equals("**");
                }

                if (isLastDepth) {
                    return true;
                }
                int nextDepth = depth + 1;
                if (nextDepth < keys.size() - 1) {
                    return false;
                }
                return this.keys.get(nextDepth).equals(key);
            }
        }
    }

    /**
     * Returns 0 for "__container" or for a "**" not followed by key, 1 for any other segment, and
     * 2 when a "**" is followed by a segment equal to key. Unlike the other checks, an
     * out-of-range depth throws IndexOutOfBoundsException here.
     */
    public int getMatchType(int depth, String key) {
        if (key.equals("__container")) {
            return 0;
        } else {
            String segment = this.keys.get(depth);
            if (!segment.equals("**")) {
                return 1;
            } else if (depth == this.keys.size() - 1) {
                return 0;
            } else {
                return this.keys.get(depth + 1).equals(key) ? 2 : 0;
            }
        }
    }

    public boolean matchesOrWildcard(int depth, String key) {
        if (key.equals("__container")) {
            return true;
        } else {
            // An out-of-range depth gives false; otherwise an exact key, "*" or "**" at that depth
            // fits.
            return depth >= keys.size() ? false : this.keys.get(depth).equals(key) || this.keys.get(depth).equals("**") || this.keys.get(depth).equals("*");
        }
    }

    @Override
    public String toString() {
        return "KeyPath{keys=" + this.keys + ",resolved=" + (this.resolved != null) + '}';
    }
}
