/*
 * Listens for Wi-Fi network-state broadcasts and, once a connection is reported whose SSID matches
 * the target, passes the current active network to a callback. WifiConnectHelper registers it on
 * its pre-Q paths and unregisters it when the attempt ends.
 */
package com.calverex.smart.android.common.connecthelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calverex.smart.android.common.utils.L;

public class WiFiBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WiFiBroadcastReceiver";
    /**
     * May be null. A matching SSID is then ignored without error.
     */
    private final INetConnectResultCallback callback;
    private final String targetSSID;

    public interface INetConnectResultCallback {
        void onConnectSuccess(@Nullable Network network);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, as are states that are not yet connected.
        if (TextUtils.equals(intent.getAction(), WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {

                Network network = null;
                ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != connectivityManager) {
                    // Stays null when the connectivity service is missing. The callback still
                    // fires with a null network.
                    network = connectivityManager.getActiveNetwork();
                } else {
                    L.e(TAG, "[onReceive] connManager is null!");
                }

                // The SSID is taken from the broadcast's extra info first and compared without
                // surrounding quotes.
                String ssid = networkInfo.getExtraInfo();
                com.google.android.material.internal.a_2.y("onReceive: wifi connected:", ssid, TAG);
                if (TextUtils.equals(removeQuotationMarks(ssid), targetSSID)) {
                    if (null == callback) {
                        return;
                    }
                    callback.onConnectSuccess(network);
                } else {
                    // Used when the extra info is missing or differs. The SSID is read again from
                    // the current connection info and compared a second time.
                    WifiManager mWifiManager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    if (null == wifiInfo) {
                        return;
                    }
                    ssid = wifiInfo.getSSID();
                    com.google.android.material.internal.a_2.A(
                        new StringBuilder("onReceive: wifi connected: ").append(ssid).append(", targetSSID: "),
                        targetSSID, TAG);
                    ssid = removeQuotationMarks(ssid);
                    if (TextUtils.equals(ssid, targetSSID)) {
                        if (null == callback) {
                            return;
                        }
                        callback.onConnectSuccess(network);
                    } else {
                        com.google.android.material.internal.a_2.s(
                            new StringBuilder("onReceive: wifi connected: ").append(ssid)
                                .append(" not match targetSSID: "),
                            targetSSID, TAG);
                    }
                }
            }
        }
    }

    public WiFiBroadcastReceiver(String targetSSID, INetConnectResultCallback callback) {
        this.targetSSID = targetSSID;
        this.callback = callback;
    }

    @NonNull
    private String removeQuotationMarks(@Nullable String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        if ((str.startsWith("\"") && str.endsWith("\"")) && str.length() > 2) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }
}
