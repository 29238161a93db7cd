/*
 * Listener told when a LAN device, as an HgwBean, comes online or goes offline.
 */
package com.calverex.smart.interior.device;

import com.calverex.smart.android.hardware.bean.HgwBean;

/** Hears a LAN device come online or go offline. */
public interface IThingHardwareOnlineStatusListener {
    void onDeviceOnlineStatusUpdate(HgwBean hgwBean, boolean online);
}
