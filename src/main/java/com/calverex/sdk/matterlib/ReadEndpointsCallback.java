/*
 * Callback for reading a commissioned node's endpoints. On success it passes the endpoint info and
 * the pairing parameters held by the outer ConnectedDeviceCallbackImpl to activateByAccessType. On
 * failure it logs the error, removes the node and reports pairing as failed.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

/** Continues activation once the device's endpoints are read; a failed read removes the node. */
public class ReadEndpointsCallback implements IThingResultCallback<MatterClustersOperate.EndpointInfo> {
    private final ConnectedDeviceCallbackImpl outer;
    /**
     * The node whose endpoints were read, and the node that is dropped on failure.
     */
    private final long nodeId;

    public ReadEndpointsCallback(ConnectedDeviceCallbackImpl outer, long nodeId) {
        this.outer = outer;
        this.nodeId = nodeId;
    }

    @Override
    public void onSuccess(MatterClustersOperate.EndpointInfo info) {
        // The vendor id goes in the uuid slot: activation sends it as the cloud's vendorId.
        outer.device.activateByAccessType(info, outer.deviceType, nodeId, outer.vendorIdStr, outer.productIdStr,
                outer.spaceId, outer.activationType, outer.discriminator, outer.gwId, info.endpointId, info.clusterId);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        L.e("thing_matter_pair ", "readEndpoints error: " + errorCode + " " + errorMessage);
        // The node is removed before the failure is reported, so it is dropped even if the failure
        // handler throws.
        MatterClustersOperate.removeDeviceNode(nodeId);
        outer.device.onPairFailed(errorCode, errorMessage);
    }
}
