package com.calverex.smart.android.camera.sdk.api;

import com.calverex.smart.camera.ipccamerasdk.cloud.IThingCloudCamera;

/** The IPC SDK's cloud storage. */
public interface IThingIPCCloud {
    /** Whether the device stores its video in the cloud, as its camera info's skill says. */
    boolean isSupportCloudStorage(String devId);

    /** The cloud's requests for a camera's pages and storage. */
    IThingCloudCamera createCloudCamera();
}
