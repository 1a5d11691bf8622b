/*
 * Sets a 15-second connect timeout, turns caching off and enables input on an HTTP connection
 * before it connects.
 */
package com.tapsdk.tapad;

import java.net.HttpURLConnection;

/** The settings every download connection shares. */
public final class ConnectionConfigurer {

    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(15000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
    }
}
