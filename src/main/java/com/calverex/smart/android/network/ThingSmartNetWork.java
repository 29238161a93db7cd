/*
 * Static settings shared by the whole process: init sets the context and the URL together, and
 * setBaseUrl can replace the URL later.
 */
package com.calverex.smart.android.network;

import android.content.Context;

/** The request layer's settings: the app context, the cloud's base URL and network priority. */
public final class ThingSmartNetWork {
    private static Context appContext;
    /**
     * Volatile, so a URL set on one thread is seen by requests on pool threads.
     */
    private static volatile String baseUrl;
    private static volatile boolean networkPriority;

    private ThingSmartNetWork() {
    }

    public static void init(Context context, String cloudBaseUrl) {
        // The application context is kept instead of the one passed, so an Activity passed in is
        // not held.
        appContext = context.getApplicationContext();
        baseUrl = cloudBaseUrl;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String cloudBaseUrl) {
        baseUrl = cloudBaseUrl;
    }

    /** Whether requests are ranked by DefaultNetworkPriorityConfig. */
    public static boolean enableNetworkPriority() {
        return networkPriority;
    }

    public static void setEnableNetworkPriority(boolean enable) {
        networkPriority = enable;
    }
}
