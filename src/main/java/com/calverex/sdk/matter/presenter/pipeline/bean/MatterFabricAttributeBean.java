/*
 * Holds what a device's attributes reported about its networking, fabric slots, commissioning
 * window and the fabrics it has joined. Readers fill the public fields directly and then query
 * them through the getters, and getOperationalFabricInfo picks the app's own entry out of
 * fabricInfoList.
 */
package com.calverex.sdk.matter.presenter.pipeline.bean;

import com.calverex.smart.sdk.bean.OperationalFabricInfo;

import java.util.ArrayList;
import java.util.List;

/** What a device answered of its network, fabrics and commissioning window. */
public class MatterFabricAttributeBean {
    /** A Wi-Fi (and BLE) device. */
    public boolean multiModeDev;
    public String ssidName;
    public int supportedFabrics;
    public int supportedFabricsUsed;
    /** True while no commissioning window is open. */
    public boolean windowStatus = true;
    public int currentProductId;
    public int currentDevVendorId;
    /**
     * Boxed, so it stays null when the index was not read, unlike the int fields, which default to
     * 0.
     */
    public Integer currentFabricIndex;
    public final List<OperationalFabricInfo> fabricInfoList = new ArrayList<>();

    public boolean isMultiModeDev() {
        return multiModeDev;
    }

    public String getSsidName() {
        return ssidName;
    }

    public int getSupportedFabrics() {
        return supportedFabrics;
    }

    public int getSupportedFabricsUsed() {
        return supportedFabricsUsed;
    }

    public boolean isWindowStatus() {
        return windowStatus;
    }

    public int getCurrentProductId() {
        return currentProductId;
    }

    public int getCurrentDevVendorId() {
        return currentDevVendorId;
    }

    public Integer getCurrentFabricIndex() {
        return currentFabricIndex;
    }

    public List<OperationalFabricInfo> getFabricInfoList() {
        return fabricInfoList;
    }

    /** The entry of the app's own fabric, or null. */
    public OperationalFabricInfo getOperationalFabricInfo() {
        // Returns the first entry flagged isCurrent; an empty list, or one with no such entry,
        // gives null.
        for (OperationalFabricInfo info : fabricInfoList) {
            if (info.isCurrent) {
                return info;
            }
        }
        return null;
    }
}
