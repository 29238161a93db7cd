/*
 * Carries one ACL write request, made up of the manager, the target device bean, the caller's
 * result callback and the cloud ACL list, and acts as the first step of the chain started by
 * FabricInfoManager.writeAclEntries. When the OperationalCredentials cluster is available, it
 * reads the device's current fabric index; a null cluster is reported as 3036.
 */
package com.calverex.sdk.matter.presenter;

import androidx.annotation.Nullable;

import chip.devicecontroller.ChipClusters;

import com.calverex.sdk.matter.model.bean.DeviceACLInfo;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.ArrayList;

public class FabricIndexRequest
        implements ChipClusterHelper.ClusterCallback<ChipClusters.OperationalCredentialsCluster> {

    public final FabricInfoManager manager;
    public final ThingMatterDeviceBean bean;
    public final IThingResultCallback callback;
    public final ArrayList<DeviceACLInfo> aclInfoList;

    public FabricIndexRequest(
            FabricInfoManager fabricInfoManager,
            ThingMatterDeviceBean thingMatterDeviceBean,
            IThingResultCallback iThingResultCallback,
            ArrayList<DeviceACLInfo> aclInfoList) {
        this.manager = fabricInfoManager;
        this.bean = thingMatterDeviceBean;
        this.callback = iThingResultCallback;
        this.aclInfoList = aclInfoList;
    }

    @Override
    public void onCluster(
            @Nullable ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
        if (operationalCredentialsCluster != null) {
            // This same request object travels through every later step, which reads the bean,
            // callback and aclInfoList from it.
            operationalCredentialsCluster.readCurrentFabricIndexAttribute(
                    new FabricIndexCallback(FabricIndexRequest.this));
        } else if (callback != null) {
            callback.onError("3036", "connect device failed.");
        }
    }
}
