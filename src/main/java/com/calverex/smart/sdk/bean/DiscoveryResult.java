/*
 * Describes one scanned device: a link type, a result for either BLE (bleResult) or mDNS
 * (mdnsResult), node id, feature bits, product id, device type and flags. Its DiscoveryType is a
 * separate enum from the one in ConnectResult, so values need mapping to move between the two
 * classes.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.io.Serializable;

/**
 * scan result of matter
 *
 *
 */
public class DiscoveryResult implements Serializable {
    public DiscoveryType discoveryType;
    public long nodeId;
    public int msv=0;
    public MatterFeatureInfo featureInfo = new MatterFeatureInfo();
    public String thingProductId;
    public MatterDeviceTypeEnum deviceType;
    public BleDiscoveryResult bleResult;
    public MatterDiscoveryInfo mdnsResult;

    public boolean isBLEGateway;

    public boolean thingActive;

    public boolean containTCAS;

    public boolean isThingMatter;


    @Override
    public String toString() {
        // Prints only the type, node id, both sub-results and product id. msv, featureInfo,
        // deviceType and the boolean flags are not shown.
        return "DiscoveryResult{" +
                "discoveryType=" + discoveryType +
                ", nodeId=" + nodeId +
                ", bleResult=" + bleResult +
                ", mdnsResult=" + mdnsResult +
                ", thingProductId=" + thingProductId +
                "}";
    }

    public enum DiscoveryType {
        BLE, MDNS
    }

    /**
     * Takes a connection id at construction; discriminator stays 0 until assigned.
     */
    public static class BleDiscoveryResult extends BaseDiscoveryInfo {
        public int connectionId;
        public int discriminator;

        public BleDiscoveryResult(int connectionId) {
            this.connectionId = connectionId;
        }
    }
}
