/*
 * Holds one range's fixed bounds and its changing progress, and converts them to and from the
 * per-block JSON that BreakpointInfo stores.
 */
package com.tapsdk.tapad;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/** One byte range of a multi-thread download and how much of it is written. */
public final class BlockRange {
    public final long start;
    public final long length;
    /**
     * Atomic, so download threads can add progress while another thread reads it, with no lock.
     */
    public final AtomicLong downloaded = new AtomicLong(0);

    public BlockRange(long start, long length) {
        this.start = start;
        this.length = length;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("start", start).put("length", length).put("downloaded", downloaded.get());
    }

    public static BlockRange fromJson(JSONObject json) {
        // optLong gives 0 for a missing key, so a missing field reads as a range at offset 0, an
        // empty range or no progress.
        BlockRange block = new BlockRange(json.optLong("start"), json.optLong("length"));
        block.downloaded.set(json.optLong("downloaded"));
        return block;
    }
}
