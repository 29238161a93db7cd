/*
 * Mutable holder for one device's commissioning data: passcode, network address and port, plus
 * product, vendor and device type numbers. Each field stays zero or null until its setter runs,
 * and toString prints all six.
 */
package com.calverex.sdk.matter.bean;

import java.net.InetAddress;

/**
 * Stores the commissioning information of a device
 */
public class CommissionInfo {
    /**
     * The passcode is a long, while the other numeric fields are int.
     */
    private long passcode;
    private InetAddress ipAddress;
    private int port;
    private int productId;
    private int vendorId;
    private int deviceType;

    @Override
    public String toString() {
        // ipAddress is printed through InetAddress.toString, which gives the host name (possibly
        // empty), a slash, then the literal address.
        return "CommissionInfo{" +
                "passcode=" + passcode +
                ", ipAddress=" + ipAddress +
                ", port=" + port +
                ", productId=" + productId +
                ", vendorId=" + vendorId +
                ", deviceType=" + deviceType +
                '}';
    }

    public int getDeviceType() {
        return deviceType;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public long getPasscode() {
        return passcode;
    }

    public int getPort() {
        return port;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setIpAddress(InetAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPasscode(long passcode) {
        this.passcode = passcode;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }
}
