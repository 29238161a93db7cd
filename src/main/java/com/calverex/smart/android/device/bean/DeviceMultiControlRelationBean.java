/*
 * Holds two public lists, null until set, that pair a device's dps with their groups.
 */
package com.calverex.smart.android.device.bean;

import java.util.List;

/** A device's linkable dps and the multi-control groups they are in. */
public class DeviceMultiControlRelationBean {
    public List<DeviceDpInfoBean> datapoints;
    public List<MultiControlBean> mcGroups;
}
