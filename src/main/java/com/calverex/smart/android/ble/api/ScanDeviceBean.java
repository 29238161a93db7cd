package com.calverex.smart.android.ble.api;

/** A BLE device found by a scan: its address and its BleConfigType's type. */
public class ScanDeviceBean {
    private String address;
    private int configType;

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
