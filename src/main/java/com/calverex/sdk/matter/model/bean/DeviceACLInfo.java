/*
 * Plain holder for a privilege level and the list of subject node ids it covers.
 */
package com.calverex.sdk.matter.model.bean;

import java.util.List;

/** One access level that the cloud grants on a device, and the node ids that get it. */
public class DeviceACLInfo {
    public int privilege;
    public List<Long> subjects;

    @Override
    public String toString() {
        return "DeviceACLInfo{privilege=" + privilege + ", subjects=" + subjects + '}';
    }
}
