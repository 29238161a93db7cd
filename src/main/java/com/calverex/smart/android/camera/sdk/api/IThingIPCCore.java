package com.calverex.smart.android.camera.sdk.api;

import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;

/** The IPC SDK's cameras. */
public interface IThingIPCCore {
    /** The P2P camera of the device, or null when the SDK has none for the device's P2P type. */
    IThingSmartCameraP2P createCameraP2P(String devId);

    /** Whether the device sleeps between uses, as its camera info says. */
    boolean isLowPowerDevice(String devId);
}
