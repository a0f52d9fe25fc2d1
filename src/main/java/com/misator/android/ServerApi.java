package com.misator.android;

public class ServerApi {
    /**
     * Same host as getNodeHost but with a trailing slash.
     */
    public static String getNodeUrl() {
        return "https://node.service.example/";
    }

    public static String getApiUrl() {
        return "https://api.service.example";
    }

    public static String getNodeHost() {
        return "https://node.service.example";
    }
}
