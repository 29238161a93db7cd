/*
 * Plain data holder: productId is public with only a getter, and the other fields are private with
 * a getter and a setter.
 */
package com.calverex.smart.android.ble.api;

/** A BLE device found by a scan: its address, its BleConfigType's type and its product. */
public class ScanDeviceBean {
    public String productId;
    private String address;
    /**
     * Holds a BleConfigType's type code, 1 to 5, not the enum itself, so compare it with
     * getType().
     */
    private int configType;

    public String getProductId() {
        return productId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getConfigType() {
        return configType;
    }

    public void setConfigType(int configType) {
        this.configType = configType;
    }
}
