package com.calverex.smart.android.camera.sdk.api;

/** The IPC SDK's cloud storage. */
public interface IThingIPCCloud {
    /** Whether the device stores its video in the cloud, as its camera info's skill says. */
    boolean isSupportCloudStorage(String devId);
}
