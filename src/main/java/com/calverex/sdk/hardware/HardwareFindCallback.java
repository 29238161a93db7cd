/*
 * HardwareManager calls onFind once for each broadcast it hears, with a one-device list.
 */
package com.calverex.sdk.hardware;

import com.calverex.smart.android.hardware.bean.HgwBean;

import java.util.List;

/** Hears the devices found on the LAN. */
public interface HardwareFindCallback {
    void onFind(List<HgwBean> list);
}
