/*
 * Mutable holder for a node's basic descriptive data: vendor and product names and ids, labels,
 * location, hardware and software versions in both numeric and text form, product URL, serial
 * number and unique id. Each field has a plain getter and setter with no checks or conversion, and
 * toString prints all fourteen fields. Numeric and text versions are stored independently, so
 * setting one leaves the other unchanged.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

/**
 * Device basic data.
 *
 */
public class ThingMatterAttributeBasicInfo implements Serializable {
    /**
     * Vendor name. String.
     */
    private String vendorName;

    /**
     * Vendor id. int.
     */
    private int vendorId;

    /**
     * Product name. String.
     */
    private String productName;

    /**
     * Product id. long.
     */
    private long productId;

    /**
     * Node label. String.
     */
    private String nodeLabel;

    /**
     * Location string to indicate where the current node  or the bridged node is located.
     */
    private String location;

    /**
     * Hardware version. long.
     */
    private long hardwareVersion;

    /**
     * Hardware version string. String.
     */
    private String hardwareVersionString;

    /**
     * Software version. long.
     */
    private long softwareVersion;

    /**
     * Software version string. String.
     */
    private String softwareVersionString;

    /**
     * Pointer to a user friendly web interface. String.
     */
    private String productURL;

    /**
     * Product label. String.
     */
    private String productLabel;

    /**
     * Serial Number. String.
     */
    private String serialNumber;

    /**
     * Produces a unique ID that indicates a specific instance of a Node.
     * String.
     */
    private String uniqueId;


    /**
     * Returns 0 until setHardwareVersion is called, so a zero can mean either that the value was
     * never set or that zero was reported.
     */
    public long getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Independent of getHardwareVersion; it may be null even when the number is set.
     */
    public String getHardwareVersionString() {
        return hardwareVersionString;
    }

    public String getLocation() {
        return location;
    }

    public String getNodeLabel() {
        return nodeLabel;
    }

    /**
     * Stored as a long and 0 when never set.
     */
    public long getProductId() {
        return productId;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductURL() {
        return productURL;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns 0 until setSoftwareVersion is called, the same as the default.
     */
    public long getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Independent of getSoftwareVersion; it may be null even when the number is set.
     */
    public String getSoftwareVersionString() {
        return softwareVersionString;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Stored as an int, unlike productId, which is a long; 0 when never set.
     */
    public int getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    /**
     * Sets only the number; hardwareVersionString keeps whatever it held before.
     */
    public void setHardwareVersion(long hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setHardwareVersionString(String hardwareVersionString) {
        this.hardwareVersionString = hardwareVersionString;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNodeLabel(String nodeLabel) {
        this.nodeLabel = nodeLabel;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setProductLabel(String productLabel) {
        this.productLabel = productLabel;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductURL(String productURL) {
        this.productURL = productURL;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets only the number; softwareVersionString keeps whatever it held before.
     */
    public void setSoftwareVersion(long softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setSoftwareVersionString(String softwareVersionString) {
        this.softwareVersionString = softwareVersionString;
    }

    /**
     * Stored as given. Null is accepted, and nothing compares the value with other instances.
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are printed bare, so a null string
        // appears as 'null' inside quotes.
        return "ThingMatterAttributeBasicInfo{" +
                "vendorName='" + vendorName + '\'' +
                ", vendorId=" + vendorId +
                ", productName='" + productName + '\'' +
                ", productId=" + productId +
                ", nodeLabel='" + nodeLabel + '\'' +
                ", location='" + location + '\'' +
                ", hardwareVersion=" + hardwareVersion +
                ", hardwareVersionString='" + hardwareVersionString + '\'' +
                ", softwareVersion=" + softwareVersion +
                ", softwareVersionString='" + softwareVersionString + '\'' +
                ", productURL='" + productURL + '\'' +
                ", productLabel='" + productLabel + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                '}';
    }
}
