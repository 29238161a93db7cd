/*
 * Carries what is known about a device once a connection is made: link type, Wi-Fi scan list,
 * address and port, node id, feature bits, product and gateway ids, device type and several flags.
 * All fields are public and mutable, and only featureInfo starts non-null.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.io.Serializable;
import java.util.List;

/**
 * connect discovery result
 *
 *
 */
public class ConnectResult implements Serializable {
    public DiscoveryType discoveryType;
    public List<WiFiScanResult> wiFiScanResultList;
    public String uuid;
    public String ipAddress;
    public int port;
    public long nodeId;
    /**
     * Created for each instance so callers can read or set its bits without a null check.
     */
    public MatterFeatureInfo featureInfo = new MatterFeatureInfo();
    public String thingProductId;
    public MatterDeviceTypeEnum typeEnum;
    public String gwId;
    public boolean thingActive;
    public boolean containTCAS;
    public boolean isThingMatter;

    @Override
    public String toString() {
        // The Wi-Fi scan list is shown only by its size, which is 0 when the list is null.
        // featureInfo and the three boolean flags are left out.
        return "ConnectResult{" +
                "discoveryType=" + discoveryType +
                ", ipAddress='" + ipAddress + '\'' +
                ", port=" + port +
                ", uuid='" + uuid + '\'' +
                ", thingProductId='" + thingProductId + '\'' +
                ", wiFiScanResultList.size='" + (wiFiScanResultList == null ? 0 : wiFiScanResultList.size()) + '\'' +
                ", nodeId=" + nodeId +
                ", typeEnum=" + typeEnum +
                ", gwId='" + gwId + '\'' +
                '}';
    }

    /**
     * 配网时的链路模式
     */
    public enum DiscoveryType {
        /**
         * ble
         */
        BLE,

        /**
         * mdns
         */
        MDNS
    }
}
