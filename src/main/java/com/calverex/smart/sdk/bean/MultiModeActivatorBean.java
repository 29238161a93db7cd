/*
 * Public fields hold what a scan found, and all are null until set.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.android.ble.api.ScanDeviceBean;

/** A device to pair in multi-mode (BLE then Wi-Fi): how it was found and what it is. */
public class MultiModeActivatorBean {
    public String uuid;
    public String mac;
    public String address;
    public String productId;
    public String devId;
    public ScanDeviceBean scanDeviceBean;

    /**
     * scanDeviceBean is the only field with a getter, which returns the stored scan bean as it is.
     */
    public ScanDeviceBean getScanDeviceBean() {
        return scanDeviceBean;
    }
}
