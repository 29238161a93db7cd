/*
 * startScan records the caller with its band type and asks WifiManager to scan. The results
 * broadcast runs onScanResults, which swaps in the new cache and takes and empties the waiting map
 * under the lock. It then filters and delivers outside the lock, so slow callbacks do not hold up
 * new scans. The application context, the WifiManager and the receiver are set up on the first
 * startScan, and again whenever the application context differs.
 */
package com.calverex.smart.android.common.scanhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.calverex.smart.android.common.scanhelper.bean.WifiScanBean;
import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the platform's Wi-Fi scans. It keeps the last results (the scan cache) and hands each
 * result once to every caller waiting on a scan, as WifiScanBeans of the band asked for: type 1
 * is 2.4 GHz, 2 is 5 GHz, any other type all. A bean's wifiType is its band, 1 or 2.
 */
public class WifiScanManager {
    private static final String TAG = "WifiScanManager";
    private static final WifiScanManager INSTANCE = new WifiScanManager();
    private final List<ScanResult> scanCache = new CopyOnWriteArrayList<>();
    /** The callers waiting on a scan, with the type each asked for. */
    private final Map<IWifiScanResult<List<WifiScanBean>>, Integer> waiting = new LinkedHashMap<>();
    private Context app;
    private WifiManager wifiManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScanResults();
        }
    };

    public static WifiScanManager getInstance() {
        return INSTANCE;
    }

    /** False when the platform refuses the scan; the caller then hears nothing from it. */
    public synchronized boolean startScan(Context context, int type, IWifiScanResult<List<WifiScanBean>> result) {
        if (context == null) {
            return false;
        }
        // Registers the receiver only when the application context is new, so repeated scans do
        // not stack receivers.
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            app.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        // Added before the scan is asked for. The result handler needs this same lock, so it
        // cannot take the map until this method returns.
        waiting.put(result, type);
        boolean started = wifiManager.startScan();
        if (!started) {
            waiting.remove(result);
        }
        return started;
    }

    private void onScanResults() {
        // The broadcast fires for any scan, so results from scans started elsewhere also answer
        // the callers that are waiting.
        List<ScanResult> results = wifiManager.getScanResults();
        Map<IWifiScanResult<List<WifiScanBean>>, Integer> answered;
        synchronized (this) {
            scanCache.clear();
            scanCache.addAll(results);
            answered = new LinkedHashMap<>(waiting);
            waiting.clear();
        }
        L.i(TAG, "scan results: " + results.size());
        for (Map.Entry<IWifiScanResult<List<WifiScanBean>>, Integer> entry : answered.entrySet()) {
            List<WifiScanBean> beans = new ArrayList<>();
            for (ScanResult result : results) {
                int band = SmartWifiScanManager.is24GHz(result.frequency) ? 1 : SmartWifiScanManager.is5G(result.frequency) ? 2 : 0;
                int type = entry.getValue();
                // For type 1, a band 2 result is skipped; for type 0 or 3, every result is kept,
                // even one whose band is 0.
                if ((type != 1 && type != 2) || band == type) {
                    beans.add(new WifiScanBean(band, band, result.SSID, result.BSSID, result.level, result.capabilities));
                }
            }
            // Runs on the receiver's thread, which is the main thread since registerReceiver was
            // given no handler, and holds no lock.
            entry.getKey().onResult(beans);
        }
    }

    /** Callers still waiting hear nothing more. */
    public synchronized void stopScan() {
        waiting.clear();
    }

    public void clearCache() {
        scanCache.clear();
    }

    /** The last scan's results, as the platform gave them. */
    public List<ScanResult> getScanCache() {
        // Returns the live copy-on-write list, not a copy; it changes on the next results or on
        // clearCache.
        return scanCache;
    }
}
