package com.calverex.smart.android.ble.api;

/** A device found by a BLE scan. */
public class ScanDeviceBean {
    public String productId;

    public String getProductId() {
        return productId;
    }
}
