/*
 * Immutable record of one download callback. A Builder collects a required status code and task
 * key plus optional progress, byte counts, speed, file and error details, and the constructor
 * copies every builder field through the Builder's static accessors. Fields never set on the
 * builder keep Java defaults: 0 for numbers and null for the file, error detail and exception.
 */
package com.tapsdk.tapad;

import java.io.File;

/** A generic wrapper for download results and errors. */
public final class DownloadEvent {

    // 状态码
    public final int statusCode;
    /**
     * Names the download task this event belongs to; it is copied from the builder without checks,
     * so it may be null.
     */
    public final String taskKey;

    // 错误信息
    public final int errorCode;
    public final String errorDetail;
    public final Exception exception;

    // 下载元数据
    public final long speed;
    public final long downloadedBytes;
    public final long totalBytes;
    /**
     * Stored exactly as the builder gives it and not derived from downloadedBytes and totalBytes,
     * so the three values agree only if the builder sets them consistently.
     */
    public final int progress;

    // 文件信息
    public final File file;

    /**
     * A null builder fails with NullPointerException on the first accessor call.
     */
    public DownloadEvent(Builder builder) {
        this.statusCode = Builder.getStatusCode(builder);
        this.taskKey = Builder.getTaskKey(builder);
        this.progress = Builder.getProgress(builder);
        this.downloadedBytes = Builder.getDownloadedBytes(builder);
        this.totalBytes = Builder.getTotalBytes(builder);
        this.speed = Builder.getSpeed(builder);
        this.file = Builder.getFile(builder);
        this.errorCode = Builder.getErrorCode(builder);
        this.errorDetail = Builder.getErrorDetail(builder);
        this.exception = Builder.getException(builder);
    }


    /**
     * Builder for DownloadEvent
     */
    public static final class Builder {
        // Required fields
        public final int statusCode;
        public final String taskKey;

        // Optional fields
        public long speed;
        /**
         * The optional fields are public and assigned directly, since setError is the only setter
         * the Builder offers.
         */
        public long downloadedBytes;
        public long totalBytes;
        public int progress;
        public File file;
        public int errorCode;
        public String errorDetail;
        public Exception exception;


        /**
         * Creates a builder for DownloadEvent.
         * @param statusCode the event's code, 0 to 8 (as {@link LocatorDownloadCallback} posts them)
         * @param taskKey the key of the download task the event belongs to
         */
        public Builder(int statusCode, String taskKey) {
            // Status code and task key are final and fixed here, unlike the optional fields, which
            // stay mutable until the event is built.
            this.statusCode = statusCode;
            this.taskKey = taskKey;
        }

        /**
         * Static accessors used by the DownloadEvent constructor to read the builder.
         */
        public static int getStatusCode(Builder builder) {
            return builder.statusCode;
        }

        public static String getTaskKey(Builder builder) {
            return builder.taskKey;
        }

        public static int getProgress(Builder builder) {
            return builder.progress;
        }

        public static long getDownloadedBytes(Builder builder) {
            return builder.downloadedBytes;
        }

        public static long getTotalBytes(Builder builder) {
            return builder.totalBytes;
        }

        public static long getSpeed(Builder builder) {
            return builder.speed;
        }

        public static File getFile(Builder builder) {
            return builder.file;
        }

        public static int getErrorCode(Builder builder) {
            return builder.errorCode;
        }

        public static String getErrorDetail(Builder builder) {
            return builder.errorDetail;
        }

        public static Exception getException(Builder builder) {
            return builder.exception;
        }

        /**
         * Sets all three error fields together and returns the builder for chaining; passing null
         * for detail or exception clears any earlier value.
         */
        public Builder setError(int errorCode, String errorDetail, Exception exception) {
            this.errorCode = errorCode;
            this.errorDetail = errorDetail;
            this.exception = exception;
            return this;
        }
    }

}
