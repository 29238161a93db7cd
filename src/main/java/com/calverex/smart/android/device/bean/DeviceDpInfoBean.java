/*
 * A public-field pair of a dp's numeric id and its shown name.
 */
package com.calverex.smart.android.device.bean;

/** A dp of a device that multi-control can link, with its shown name. */
public class DeviceDpInfoBean {
    public int dpId;
    public String name;
}
