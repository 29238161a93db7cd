/*
 * Callback for the bytes that a device sends on its BLE transfer channel.
 */
package com.calverex.smart.android.ble.api;

public interface OnBleDataTransferListener {
    void onReceive(byte[] data);
}
