/*
 * Entry point of the Yu sharing feature: init and release bound its life, the enable and
 * business-setup calls decide which meshes and products are shared, and getMqttChannel exposes the
 * channel that carries the states.
 */
package com.calverex.sdk.yu.api;

import com.calverex.sdk.yu.bean.SpaceInfo;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.SigMeshBean;

/** The Yu plugin: shares the state of the mesh devices this app reaches locally with other apps. */
public interface IYuPlugin {
    void init();

    void release();

    /**
     * Stores one data point of a device's state; the outcome comes through cb.
     */
    void saveYuDeviceState(String devId, int dp, IResultCallback cb);

    /** The product ids, comma-separated, whose devices go on the channel. */
    void setEnabledPid(String pids);

    void changeMesh();

    void enableBusiness();

    IYuChannel getMqttChannel();

    void globalEnable(boolean enable);

    void initYuChannelForBusiness(SpaceInfo spaceInfo);

    boolean isYuOnline(String devId);

    void onMeshChanged(SigMeshBean sigMeshBean);

    void queryOtherNodes(String devId, IYuNodeQueryListener listener);

    void syncYu();

    void syncYuDevice(String devId);
}
