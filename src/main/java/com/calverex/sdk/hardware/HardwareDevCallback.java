/*
 * HardwareManager calls onDevResponse for every frame a device answers, and onDevUpdate each time
 * a channel connects or drops.
 */
package com.calverex.sdk.hardware;

import com.calverex.sdk.hardware.bean.HResponse;
import com.calverex.smart.android.hardware.bean.HgwBean;

/** Hears the LAN devices: what they answer, and their channel going up or down. */
public interface HardwareDevCallback {
    void onDevResponse(HResponse response);

    void onDevUpdate(HgwBean hgwBean, boolean connected);
}
