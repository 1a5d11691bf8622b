package com.tapsdk.tapad;

/** The User-Agent that APK requests send: the system's HTTP agent. */
public final class UserAgentProvider {

    public String userAgentFor(String url) {
        String agent = System.getProperty("http.agent");
        // A null or empty system agent falls back to a fixed Dalvik string.
        return agent != null && !agent.isEmpty() ? agent : "Dalvik/2.1.0 (Linux; U; Android)";
    }

    public static final class Holder {
        public static final UserAgentProvider INSTANCE = new UserAgentProvider();
    }
}
