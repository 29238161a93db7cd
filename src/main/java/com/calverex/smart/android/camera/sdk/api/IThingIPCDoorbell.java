package com.calverex.smart.android.camera.sdk.api;

/** The IPC SDK's doorbell calls. */
public interface IThingIPCDoorbell {
    /** Wakes a low-power device so that it takes a connect. */
    void wirelessWake(String devId);

    /** The doorbell calls from devices; it hears their rings from its first use on. */
    IThingIPCDoorBellManager getDoorBellManager();
}
