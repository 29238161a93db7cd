/*
 * Adds the address and port where the device was found to its ids.
 */
package com.calverex.smart.sdk.bean;

/** A Matter device found on the network (mDNS). */
public class MatterDiscoveryInfo extends BaseDiscoveryInfo {
    public String ipAddress;
    public int port;
}
