/*
 * Public fields name one device by id and name, plus one of its dp ids.
 */
package com.calverex.smart.android.device.bean;

/** A device that can take part in multi-control, or one linked through its dp dpId. */
public class MultiControlDevInfoBean {
    public String devId;
    public String name;
    public int dpId;
}
