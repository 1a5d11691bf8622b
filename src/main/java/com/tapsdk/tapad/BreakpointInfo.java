/*
 * Plans how a download's bytes split into contiguous ranges and saves or loads that plan. split
 * makes the ranges, and isValid checks that they tile the whole length from zero with no gaps.
 * toJson and fromJson carry the url, total, file name, save time and blocks through JSON.
 */
package com.tapsdk.tapad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The breakpoint of a multi-thread download, kept as JSON in {@code <name>.bp}: its ranges and their progress. */
public final class BreakpointInfo {
    public final String url;
    public long totalLength;
    public String fileName;
    public List<BlockRange> blocks = new ArrayList<>();
    public long saveTime;

    public BreakpointInfo(long totalLength, String url) {
        this.totalLength = totalLength;
        this.url = url;
    }

    /** Splits {@code total} into {@code threads} ranges, one range when threads is 1 or total below minBlockSize. */
    public void split(long total, int threads, long minBlockSize) {
        totalLength = total;
        blocks = new ArrayList<>();
        // A threads value of 0 or less also gives a single range.
        int count = threads <= 1 || total < minBlockSize ? 1 : threads;
        // The integer division leaves a remainder that the last range absorbs. For total 10 and 3
        // threads, size is 3, giving ranges (0,3), (3,3) and (6,4).
        long size = total / count;
        for (int i = 0; i < count; i++) {
            long start = i * size;
            blocks.add(new BlockRange(start, i == count - 1 ? total - start : size));
        }
    }

    /** Valid when the ranges cover the whole length. */
    public boolean isValid() {
        if (totalLength <= 0 || blocks == null || blocks.isEmpty()) {
            return false;
        }
        // Each block must start exactly where the previous one ended. Any gap, overlap or
        // out-of-order block fails the check.
        long next = 0;
        for (BlockRange block : blocks) {
            if (block.start != next) {
                return false;
            }
            next += block.length;
        }
        // Contiguous ranges that stop short of or run past totalLength are also invalid.
        return next == totalLength;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (BlockRange block : blocks) {
            array.put(block.toJson());
        }
        return new JSONObject().put("url", url).put("total", totalLength).put("file_name", fileName)
                .put("time", saveTime).put("blocks", array);
    }

    public static BreakpointInfo fromJson(JSONObject json) throws JSONException {
        // total and blocks are required, and getLong or getJSONArray throws JSONException when
        // either is missing. The url, file name and time are optional.
        BreakpointInfo info = new BreakpointInfo(json.getLong("total"), json.optString("url", null));
        info.fileName = json.optString("file_name", null);
        info.saveTime = json.optLong("time");
        JSONArray array = json.getJSONArray("blocks");
        for (int i = 0; i < array.length(); i++) {
            info.blocks.add(BlockRange.fromJson(array.getJSONObject(i)));
        }
        return info;
    }
}
