package com.tapsdk.tapad;

import java.io.File;

/** A generic wrapper for download results and errors. */
public final class DownloadEvent {

    // 状态码
    public final int statusCode;
    public final String statusMessage;

    // 错误信息
    public final int errorCode;
    public final String errorDetail;
    public final Exception exception;

    // 下载元数据
    public final long bytesRead;
    public final long startTime;
    public final long endTime;
    public final int retryCount;

    // 文件信息
    public final File file;

    /**
     * Every field is copied here, so later changes to the builder do not affect this result.
     */
    public DownloadEvent(Builder builder) {
        this.statusCode = Builder.getStatusCode(builder);
        this.statusMessage = Builder.getStatusMessage(builder);
        this.retryCount = Builder.getRetryCount(builder);
        this.startTime = Builder.getStartTime(builder);
        this.endTime = Builder.getEndTime(builder);
        this.bytesRead = Builder.getBytesRead(builder);
        this.file = Builder.getFile(builder);
        this.errorCode = Builder.getErrorCode(builder);
        this.errorDetail = Builder.getErrorDetail(builder);
        this.exception = Builder.getException(builder);
        System.currentTimeMillis();
    }


    /**
     * Builder for DownloadEvent
     */
    public static final class Builder {
        // Required fields
        public final int statusCode;
        public final String statusMessage;

        // Optional fields
        public long bytesRead;
        public long startTime;
        public long endTime;
        public int retryCount;
        public File file;
        public int errorCode;
        public String errorDetail;
        public Exception exception;


        /**
         * Creates a builder for DownloadEvent.
         * @param statusCode HTTP status code or custom status code
         * @param statusMessage HTTP status message or description
         */
        public Builder(int statusCode, String statusMessage) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        /**
         * Static accessors used by the DownloadEvent constructor to read the builder.
         */
        public static int getStatusCode(Builder builder) {
            return builder.statusCode;
        }

        public static String getStatusMessage(Builder builder) {
            return builder.statusMessage;
        }

        public static int getRetryCount(Builder builder) {
            return builder.retryCount;
        }

        public static long getStartTime(Builder builder) {
            return builder.startTime;
        }

        public static long getEndTime(Builder builder) {
            return builder.endTime;
        }

        public static long getBytesRead(Builder builder) {
            return builder.bytesRead;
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
         * Sets all three error fields together, so passing null overwrites earlier values. Returns
         * the builder for chaining.
         */
        public Builder setError(int errorCode, String errorDetail, Exception exception) {
            this.errorCode = errorCode;
            this.errorDetail = errorDetail;
            this.exception = exception;
            return this;
        }
    }

}
