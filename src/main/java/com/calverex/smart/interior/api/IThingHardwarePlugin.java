package com.calverex.smart.interior.api;

import com.calverex.sdk.hardware.HardwareManager;

/** The SDK's LAN device service. */
public interface IThingHardwarePlugin {
    HardwareManager getHardwareInstance();
}
