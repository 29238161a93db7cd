/*
 * Plugin for two kinds of mesh, classic and SIG. Each kind gets its own ThingHomeDataStore and its
 * own factory that builds a device object for a given mesh id.
 */
package com.calverex.smart.interior.api;

import com.calverex.smart.android.blemesh.api.IThingBlueMeshDevice;
import com.calverex.smart.home.sdk.ThingHomeDataStore;

public interface IThingBlueMeshPlugin {
    ThingHomeDataStore getMeshInstance();

    ThingHomeDataStore getSigMeshInstance();

    IThingBlueMeshDevice newBlueMeshDeviceInstance(String meshId);

    IThingBlueMeshDevice newSigMeshDeviceInstance(String meshId);
}
