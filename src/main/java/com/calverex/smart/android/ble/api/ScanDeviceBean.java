package com.calverex.smart.android.ble.api;

/** A device found by a BLE scan. */
public class ScanDeviceBean {
    private String productId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
