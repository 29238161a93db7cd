/*
 * Reports whether the active network uses Wi-Fi by reading that network's capabilities through
 * ConnectivityManager.
 */
package com.calverex.smart.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** Whether the active network is Wi-Fi. */
    public static boolean isWifi(Context context) {
        // A null context, manager or capabilities at any step gives false instead of throwing.
        ConnectivityManager manager = context == null ? null : context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
