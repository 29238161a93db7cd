/*
 * Serializable, with two public fields; ssid is null and rssi is 0 until set.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

/** A Wi-Fi network that a device saw. */
public class WiFiScanResult implements Serializable {
    public String ssid;
    public int rssi;
}
