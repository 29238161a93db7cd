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
    /** For a sub-device: its gateway's devId and its node id on that gateway. */
    public String parentDevId;
    public String nodeId;
    /** The device's protocol version and the key of its messages. */
    public String pv;
    public String localKey;
}
