/*
 * Enumerates the pairing kinds with the int codes 1 to 5 that ScanDeviceBean's configType holds.
 */
package com.calverex.smart.android.ble.api;

/** How a scanned BLE device is paired and controlled. */
public enum BleConfigType {
    CONFIG_TYPE_SINGLE(1),
    CONFIG_TYPE_WIFI(2),
    CONFIG_TYPE_BEACON(3),
    CONFIG_TYPE_SIG_TOGETHER(4),
    CONFIG_TYPE_BEACON_MESH(5);

    private final int type;

    BleConfigType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
