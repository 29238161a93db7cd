/*
 * Public fields give the group's numeric id, its name and whether it is enabled.
 */
package com.calverex.smart.android.device.bean;

/** A multi-control group: dps of several devices that switch together. */
public class MultiControlBean {
    public long id;
    public String groupName;
    public boolean enabled;
}
