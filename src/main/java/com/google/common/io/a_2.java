/*
 * Wrappers around Android Bluetooth LE and receiver-registration calls; the builder helpers return
 * or change the same builder so calls can be chained. An advertising set is configured through the
 * AdvertisingSetParameters.Builder helpers, with d creating the builder and the others setting
 * legacy mode, PHYs, interval, power and connectability, and o then starts it. Other helpers open
 * a GATT connection, start a scan whose results go to a PendingIntent, and register broadcast
 * receivers with an export flag.
 */
package com.google.common.io;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.norrilor.smart_homes.MainActivity;
import com.norrilor.smart_homes.WxRefreshReceiver;
import com.norrilor.smart_homes.MyReceiver;

import io.flutter.embedding.android.FlutterActivity;

import java.util.List;

/** Shared helpers for BLE advertising, scanning, GATT connections and receiver registration. */
public abstract class a_2 {
    /**
     * 1 is BluetoothDevice.PHY_LE_1M; C sets the secondary PHY to the same value.
     */
    public static AdvertisingSetParameters.Builder B(AdvertisingSetParameters.Builder builder) {
        return builder.setPrimaryPhy(1);
    }

    public static AdvertisingSetParameters.Builder C(AdvertisingSetParameters.Builder builder) {
        return builder.setSecondaryPhy(1);
    }

    public static AdvertisingSetParameters.Builder D(AdvertisingSetParameters.Builder builder) {
        return builder.setConnectable(true);
    }

    public static BluetoothGatt b(BluetoothDevice device, Application app,
            boolean autoConnect, BluetoothGattCallback callback) {
        // 2 is BluetoothDevice.TRANSPORT_LE. 3 is PHY_LE_1M_MASK (1) combined with PHY_LE_2M_MASK
        // (2), so the link may use either PHY.
        return device.connectGatt(app, autoConnect, callback, 2, 3);
    }

    public static AdvertisingSetCallback c(Object obj) {
        return (AdvertisingSetCallback) obj;
    }

    public static AdvertisingSetParameters.Builder d() {
        return new AdvertisingSetParameters.Builder();
    }

    public static AdvertisingSetParameters.Builder e(AdvertisingSetParameters.Builder builder) {
        // false asks for extended advertising rather than legacy advertising PDUs.
        return builder.setLegacyMode(false);
    }

    public static ScanSettings.Builder g(ScanSettings.Builder builder) {
        // With legacy true, the scan reports only legacy advertisements, not extended ones.
        return builder.setLegacy(true);
    }

    public static void k() {
    }

    public static void l(AdvertisingSetParameters.Builder builder) {
        builder.setConnectable(true);
    }

    public static void m(AdvertisingSetParameters.Builder builder,
            boolean scannable) {
        builder.setScannable(scannable);
    }

    public static void o(BluetoothLeAdvertiser advertiser,
            AdvertisingSetParameters params, AdvertiseData data, int duration,
            AdvertisingSetCallback callback) {
        // The three nulls mean no scan response and no periodic advertising. duration counts 10 ms
        // units, with 0 meaning no timeout, and the 0 that follows sets no limit on extended
        // advertising events.
        advertiser.startAdvertisingSet(params, data, null, null, null, duration, 0, callback);
    }

    public static void q(BluetoothLeScanner scanner, List filters,
            ScanSettings settings, PendingIntent pendingIntent) {
        // Results arrive through pendingIntent rather than a ScanCallback.
        scanner.startScan(filters, settings, pendingIntent);
    }

    public static void r(Context context,
            BroadcastReceiver receiver, IntentFilter filter) {
        // 4 is Context.RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach this
        // receiver.
        context.registerReceiver(receiver, filter, 4);
    }

    public static void s(MainActivity activity,
            MyReceiver receiver, IntentFilter filter) {
        // 2 is Context.RECEIVER_EXPORTED, so other apps may send to this receiver; t registers the
        // same way.
        activity.registerReceiver(receiver, filter, 2);
    }

    public static void t(FlutterActivity activity,
            WxRefreshReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, 2);
    }

    public static AdvertisingSetParameters.Builder v(AdvertisingSetParameters.Builder builder) {
        // 160 units of 0.625 ms give 100 ms, the value of AdvertisingSetParameters.INTERVAL_LOW; w
        // sets the same interval.
        return builder.setInterval(160);
    }

    public static void w(AdvertisingSetParameters.Builder builder) {
        builder.setInterval(160);
    }

    public static void x(AdvertisingSetParameters.Builder builder,
            boolean legacy) {
        builder.setLegacyMode(legacy);
    }

    public static AdvertisingSetParameters.Builder z(AdvertisingSetParameters.Builder builder) {
        // 1 dBm is AdvertisingSetParameters.TX_POWER_MAX, the highest level setTxPowerLevel
        // accepts.
        return builder.setTxPowerLevel(1);
    }
}
