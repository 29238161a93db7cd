package com.calverex.smart.android.ble;

/** The SDK's BLE layer. */
public interface IThingBleManager {
    /** Whether the device is linked over the local (BLE mesh) link. */
    boolean isBleLocalOnline(String devId);
}
