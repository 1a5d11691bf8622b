/*
 * Copies settings from a NetworkConfigBuilder into a DownloadConfig through the builder's static
 * accessor methods, which the constructor calls in a fixed sequence. The builder collects hosts
 * through addHost and exposes base URL, custom host, cache flag, retry flag and extra headers as
 * writable fields; its remaining settings are final constants. After construction the config holds
 * its own copy of the host list, and getPrimaryHost picks the first host from it.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>网络配置：域名列表及超时、重试等参数，由 {@link NetworkConfigBuilder} 构建。</p>
 */
public final class DownloadConfig {

    public final ArrayList<String> hosts;
    public final String baseUrl;
    public final String customHost;
    /**
     * The constructor overwrites every one of these initial values with the builder's, so the
     * builder is what decides them.
     */
    public long maxCacheAge = -1;
    public boolean cacheEnabled = true;
    public int readTimeout = 300000;
    public boolean gzipEnabled = true;
    public boolean followRedirects = true;
    public boolean retryOnFailure = true;
    public int maxRetries = 5;
    public int maxBodySize = 1024 * 1024;
    /**
     * Not copied: it is the builder's own map, and it is null unless the caller assigned the
     * builder's extraHeaders field.
     */
    public final HashMap<String, String> extraHeaders;

    public DownloadConfig(NetworkConfigBuilder builder) {
        // The host list is copied into a new ArrayList, so hosts added to the builder afterwards
        // do not reach this config. A null builder already fails here with a NullPointerException.
        this.hosts = new ArrayList<String>(NetworkConfigBuilder.getHosts(builder));
        this.baseUrl = NetworkConfigBuilder.getBaseUrl(builder);
        this.customHost = NetworkConfigBuilder.getCustomHost(builder);
        NetworkConfigBuilder.checkBuilderNotNull(builder);
        this.maxCacheAge = NetworkConfigBuilder.getMaxCacheAge(builder);
        this.cacheEnabled = NetworkConfigBuilder.isCacheEnabled(builder);
        NetworkConfigBuilder.touchConnectTimeout(builder);
        this.readTimeout = NetworkConfigBuilder.getReadTimeout(builder);
        NetworkConfigBuilder.touchRetryCount(builder);
        this.gzipEnabled = NetworkConfigBuilder.isGzipEnabled(builder);
        this.followRedirects = NetworkConfigBuilder.isFollowRedirects(builder);
        NetworkConfigBuilder.verifyBuilder(builder);
        NetworkConfigBuilder.touchMaxRedirects(builder);
        this.extraHeaders = NetworkConfigBuilder.getExtraHeaders(builder);
        this.retryOnFailure = NetworkConfigBuilder.isRetryOnFailure(builder);
        this.maxRetries = NetworkConfigBuilder.getMaxRetries(builder);
        this.maxBodySize = NetworkConfigBuilder.getMaxBodySize(builder);
    }

    /**
     * Returns the first host added, or null when the builder received no non-empty host; e.g.
     * after addHost("a") and addHost("b") it returns "a".
     */
    public String getPrimaryHost() {
        if (hosts.isEmpty()) return null;
        return hosts.get(0);
    }

    public static final class NetworkConfigBuilder {
        public final ArrayList<String> hosts = new ArrayList<>();
        public String baseUrl;
        public String customHost;
        /**
         * Final fields: their values are fixed at these initializers and cannot be changed through
         * the builder, unlike the non-final fields beside them.
         */
        public final long maxCacheAge = -1;
        public boolean cacheEnabled = true;
        public final int connectTimeout = 15000;
        public final int readTimeout = 300000;
        public final int retryCount = 3;
        public final boolean gzipEnabled = true;
        public final boolean followRedirects = true;
        public final int maxRedirects = 5;
        public boolean retryOnFailure = true;
        public final int maxRetries = 5;
        public final int maxBodySize = 1024 * 1024;
        /**
         * Starts null; nothing in the builder creates a map.
         */
        public HashMap<String, String> extraHeaders;

        public static ArrayList<String> getHosts(NetworkConfigBuilder builder) {
            return builder.hosts;
        }

        public static String getBaseUrl(NetworkConfigBuilder builder) {
            return builder.baseUrl;
        }

        public static boolean isFollowRedirects(NetworkConfigBuilder builder) {
            return builder.followRedirects;
        }

        public static void verifyBuilder(NetworkConfigBuilder builder) {
            builder.getClass();
        }

        public static void touchMaxRedirects(NetworkConfigBuilder builder) {
            int maxRedirects = builder.maxRedirects;
        }

        public static HashMap<String, String> getExtraHeaders(NetworkConfigBuilder builder) {
            return builder.extraHeaders;
        }

        public static boolean isRetryOnFailure(NetworkConfigBuilder builder) {
            return builder.retryOnFailure;
        }

        public static int getMaxRetries(NetworkConfigBuilder builder) {
            return builder.maxRetries;
        }

        public static int getMaxBodySize(NetworkConfigBuilder builder) {
            return builder.maxBodySize;
        }

        public static String getCustomHost(NetworkConfigBuilder builder) {
            return builder.customHost;
        }

        /**
         * getClass() dereferences the builder, so a null argument throws NullPointerException;
         * verifyBuilder does the same.
         */
        public static void checkBuilderNotNull(NetworkConfigBuilder builder) {
            builder.getClass();
        }

        public static long getMaxCacheAge(NetworkConfigBuilder builder) {
            return builder.maxCacheAge;
        }

        public static boolean isCacheEnabled(NetworkConfigBuilder builder) {
            return builder.cacheEnabled;
        }

        public static void touchConnectTimeout(NetworkConfigBuilder builder) {
            int connectTimeout = builder.connectTimeout;
        }

        public static int getReadTimeout(NetworkConfigBuilder builder) {
            return builder.readTimeout;
        }

        public static void touchRetryCount(NetworkConfigBuilder builder) {
            int retryCount = builder.retryCount;
        }

        public static boolean isGzipEnabled(NetworkConfigBuilder builder) {
            return builder.gzipEnabled;
        }

        /**
         * Skips null and empty strings but keeps duplicates and insertion order; returns this so
         * calls chain, e.g. new NetworkConfigBuilder().addHost("a").addHost("") leaves one host.
         */
        public NetworkConfigBuilder addHost(String host) {
            if (host != null && !host.isEmpty()) hosts.add(host);
            return this;
        }
    }
}
