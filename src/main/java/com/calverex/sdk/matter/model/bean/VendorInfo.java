/*
 * Plain holder for a vendor id and its name.
 */
package com.calverex.sdk.matter.model.bean;

public class VendorInfo {
    public int vendorId;
    public String name;

    @Override
    public String toString() {
        return "VendorInfo{vendorId=" + vendorId + ", name='" + name + "'}";
    }
}
