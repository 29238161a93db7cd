/*
 * The group form of DeviceBean's product and dp fields, keyed by a numeric id.
 */
package com.calverex.smart.sdk.bean;

import java.util.Map;

public class GroupBean {
    public long id;
    public String productId;
    public String productVer;
    public Map<String, Object> dps;
    public Map<String, String> dpName;
}
