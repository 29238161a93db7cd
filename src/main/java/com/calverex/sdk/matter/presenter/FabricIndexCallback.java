/*
 * Middle step of the ACL write chain: once the device reports its current fabric index, it asks
 * ChipClusterHelper for the AccessControl cluster on the same fabric and node and passes the index
 * on in an AclWriteCallback. A failed read is reported to the request's callback as 3037.
 */
package com.calverex.sdk.matter.presenter;

import chip.devicecontroller.ChipClusters;

import com.calverex.smart.android.common.utils.L;

public class FabricIndexCallback implements ChipClusters.IntegerAttributeCallback {
    public final FabricIndexRequest request;

    public FabricIndexCallback(FabricIndexRequest request) {
        this.request = request;
    }

    @Override
    public void onSuccess(int fabricIndex) {
        L.d(
                FabricInfoManager.LOG_TAG,
                "readCurrentFabricIndexAttribute success " + fabricIndex);
        ChipClusterHelper.INSTANCE
                .getAccessControlCluster(
                        request.bean.getFabricId(),
                        request.bean.getNodeId(),
                        new AclWriteCallback(FabricIndexCallback.this, fabricIndex));
    }

    @Override
    public void onError(Exception ex) {
        if (request.callback != null) {
            request.callback.onError("3037", "Read fabric index failed.");
        }
    }
}
