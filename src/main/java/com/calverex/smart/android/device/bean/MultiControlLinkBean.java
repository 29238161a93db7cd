/*
 * Combines one MultiControlBean with a list of MultiControlDevInfoBean entries; both are public
 * and null until set.
 */
package com.calverex.smart.android.device.bean;

import java.util.List;

/** The multi-control group that a device's dp is in, and the device dps it links. */
public class MultiControlLinkBean {
    public MultiControlBean multiGroup;
    public List<MultiControlDevInfoBean> groupDetail;
}
