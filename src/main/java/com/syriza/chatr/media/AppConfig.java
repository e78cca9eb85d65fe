package com.syriza.chatr.media;

/**
 * Backend addresses, in one place. They point at the backend stand-in (stubs/backend) on this machine;
 * AppUtils.updateUrls() replaces them with the api_url, image_url and chat_url preferences.
 */
public class AppConfig {

    /** Ads are requested with the test ad unit. */
    public static boolean testMode = true;

    public static String apiUrl = "http://127.0.0.1:18080/";
    /** Starts with apiUrl: updateUrls swaps that prefix. */
    public static String serverUrl = apiUrl + "api/";
    public static String configUrl = serverUrl + "config";
    public static String uploadUrl = apiUrl + "upload";
    public static String imageUrl = apiUrl + "files/";
    public static String chatUrl = "http://127.0.0.1:18081";
}
