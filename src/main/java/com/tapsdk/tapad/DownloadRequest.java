package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** What {@link DownloadEngine} fetches: the URLs in the order to try, where to, and how. */
public final class DownloadRequest {
    public final List<String> urls;
    public final String fileName;
    public final String targetDir;
    public final HashMap<String, List<String>> headers;
    public final boolean resumable;
    public final boolean autoRetry;
    public final int readTimeout;
    /** The size to expect when the server gives none; 0 when unknown. */
    public final long resourceSize;
    /** More than 1 fetches byte ranges in parallel ({@link MultiThreadDownloadTask}). */
    public final int threadCount;
    /** Smaller files are fetched in one range. */
    public final long multiThreadMinSize;

    public DownloadRequest(Builder builder) {
        // Copied, so URLs added to the builder later do not change this request.
        this.urls = new ArrayList<>(builder.urls);
        this.fileName = builder.fileName;
        this.targetDir = builder.directory;
        // The headers map is shared with the builder, not copied.
        this.headers = builder.headers;
        this.resumable = builder.resumable;
        this.autoRetry = builder.autoRetry;
        this.readTimeout = builder.readTimeout;
        this.resourceSize = builder.resourceSize;
        this.threadCount = builder.threadCount;
        this.multiThreadMinSize = builder.multiThreadMinSize;
    }

    public String getUrl() {
        // Null when no URL was added; otherwise the first URL added.
        return urls.isEmpty() ? null : urls.get(0);
    }

    public String getDownloadKey() {
        // The key is the first URL, so two requests with the same first URL share a key.
        return getUrl();
    }

    public static final class Builder {
        public final List<String> urls = new ArrayList<>();
        public String fileName;
        public String directory;
        public boolean resumable;
        public boolean autoRetry;
        public HashMap<String, List<String>> headers;
        /**
         * Defaults: a read timeout of 300000 ms (5 min), 3 threads, and a minimum of 256 KiB
         * (262,144 bytes) for parallel ranges.
         */
        public int readTimeout = 300000;
        public long resourceSize;
        public int threadCount = 3;
        public long multiThreadMinSize = 256 * 1024;

        public Builder addUrl(String url) {
            // Null and empty URLs are dropped, so urls can stay empty.
            if (url != null && !url.isEmpty()) {
                urls.add(url);
            }
            return this;
        }
    }
}
