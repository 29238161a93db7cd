/*
 * Reads and sets up the home's Matter fabric. Both node lookups take a set of device ids and
 * answer with one list of nodes. initFabric opens the fabric for gid with a Context, and the two
 * access-control calls answer through IThingResultCallback with a Boolean.
 */
package com.calverex.smart.sdk.api;

import android.content.Context;

import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.smart.sdk.bean.OpenFabricInfo;

import java.util.ArrayList;
import java.util.Set;

/** The home's Matter fabric and the nodes of its devices. */
public interface IThingMatterFabricManager {
    void getDevicesFabricNodes(Set<String> devIds, IThingDataCallback<ArrayList<DeviceNodeBean>> callback);

    void loadDeviceFabricNodesFormStorage(Set<String> devIds, IThingDataCallback<ArrayList<DeviceNodeBean>> callback);

    void initFabric(Context context, long gid, IThingDataCallback<OpenFabricInfo> callback);

    boolean fabricExist(long fabricId);

    void writeAccessControlList(String devId, IThingResultCallback<Boolean> callback);

    void notifyAccessControlList(String devId, IThingResultCallback<Boolean> callback);
}
