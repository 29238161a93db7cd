/*
 * Declares the app's BLE link to devices by id. It covers connecting them in batches, watching
 * each device's link status, and a byte transfer channel with a write side and a listen side.
 * Status and transfer listeners are registered and removed per device id.
 */
package com.calverex.smart.android.ble;

import com.calverex.smart.android.ble.api.OnBleDataTransferListener;
import com.calverex.smart.android.ble.builder.BleConnectBuilder;
import com.calverex.smart.sdk.api.IResultCallback;

import java.util.List;

/** The SDK's BLE layer. */
public interface IThingBleManager {
    /** Whether the device is linked over the local (BLE mesh) link. */
    boolean isBleLocalOnline(String devId);

    /**
     * Takes a list so that several devices, each with its own level and direct flag, are asked to
     * connect in one call.
     */
    void connectBleDevice(List<BleConnectBuilder> builders);

    /** The listener hears the device's link go "CONNECTED" or "DISCONNECTED". */
    void registerDeviceConnectStatus(String devId, IDeviceConnectStatusListener listener);

    void unregisterDevcieConnectStatus(String devId);

    /** Writes the bytes to the device's transfer channel. */
    void publishTransferData(String devId, byte[] data, IResultCallback callback);

    /** The listener hears what the device sends on its transfer channel. */
    void registerTransferListener(String devId, OnBleDataTransferListener listener);

    /**
     * Takes the listener as well as the id, so the removal names the instance that was registered.
     */
    void unregisterTransferListener(String devId, OnBleDataTransferListener listener);

    interface IDeviceConnectStatusListener {
        void onStatusChanged(String devId, String status);
    }
}
