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
    public String name;
    public String uuid;
    public String mac;

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }
}
