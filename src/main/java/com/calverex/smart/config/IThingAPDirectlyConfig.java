/*
 * Starts and stops AP configuration of a device reachable on the LAN. Hardware results go to the
 * listener given to startConfig.
 */
package com.calverex.smart.config;

import android.content.Context;

import com.calverex.smart.interior.hardware.IDeviceHardwareResultListener;

/** AP configuration of a device reached directly on the LAN. */
public interface IThingAPDirectlyConfig {
    void startConfig(Context context, String schema, IDeviceHardwareResultListener listener);

    void stopConfig();
}
