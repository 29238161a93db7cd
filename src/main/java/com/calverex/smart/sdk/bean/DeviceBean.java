package com.calverex.smart.sdk.bean;

import java.util.Map;

public class DeviceBean {
    public String devId;
    public String productId;
    public String productVer;
    /** The product when the device was loaded with it; else it is looked up by id and version. */
    public ProductBean productBean;
    /** Current dp values by dp id. */
    public Map<String, Object> dps;
    /** Names given to dps, by dp id. */
    public Map<String, String> dpName;
    public String uuid;
    /** The device's BLE MAC address. */
    public String mac;
    public String localKey;
    /** The home the device is bound in. */
    public String ownerId;
    /** A sub-device's address on its gateway. */
    public String nodeId;
    /** The gateway whose link carries a sub-device's messages. */
    public String communicationId;
    /** 0 for a Thing device, 1 for a third-party one. */
    public int accessType;
    /** Whether the cloud sees the device online. */
    public boolean isOnline;
    /** Whether the device is a Matter device. */
    public boolean matter;

    public String getDevId() {
        return devId;
    }

    public String getProductId() {
        return productId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** The device whose link reaches this one: the gateway of a sub-device, else the device itself. */
    public String getCommunicationId() {
        return communicationId != null ? communicationId : devId;
    }

    public int getAccessType() {
        return accessType;
    }

    public boolean isCloudOnline() {
        return isOnline;
    }

    public boolean isMatter() {
        return matter;
    }

    /** A Matter device of another vendor. */
    public boolean isTripartiteMatter() {
        return matter && accessType == 1;
    }
}
