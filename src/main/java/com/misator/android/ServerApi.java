package com.misator.android;

/**
 * The backend's location comes from the settings wtt.api_url and wtt.node_host, with the live hosts as defaults.
 */
public class ServerApi {
    /**
     * Same host as getNodeHost but with a trailing slash.
     */
    public static String getNodeUrl() {
        return System.getProperty("wtt.node_host", "https://node.service.example") + "/";
    }

    public static String getApiUrl() {
        return System.getProperty("wtt.api_url", "https://api.service.example");
    }

    public static String getNodeHost() {
        return System.getProperty("wtt.node_host", "https://node.service.example");
    }
}
