/*
 * Handles the result of reading one endpoint for a device whose access type is 1. On success it
 * adds the endpoint's ability to the read JSON, reports it with ThirdMatterActiveRequest and
 * continues in ResultCallback. On error it removes the device node and fails the pairing.
 */
package com.calverex.sdk.matterlib;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

public class EndpointReadCallback implements IThingResultCallback<JSONObject> {

    public final ThingCommissionMatterDevice device;

    public final MatterClustersOperate.EndpointInfo endpointInfo;
    public final String uuid;
    public final String productId;
    public final long nodeId;
    public final long spaceId;
    /**
     * Set by activateByAccessType to the code that MatterClustersOperate.toDeviceTypeCode gives
     * for the device type.
     */
    public final int typeCode;
    public final int activationType;
    public final int discriminator;
    public final String gwId;

    public EndpointReadCallback(ThingCommissionMatterDevice device,
                                MatterClustersOperate.EndpointInfo endpointInfo,
                                String uuid,
                                String productId,
                                long nodeId,
                                long spaceId,
                                int typeCode,
                                int activationType,
                                int discriminator,
                                String gwId) {
        this.device = device;
        this.endpointInfo = endpointInfo;
        this.uuid = uuid;
        this.productId = productId;
        this.nodeId = nodeId;
        this.spaceId = spaceId;
        this.typeCode = typeCode;
        this.activationType = activationType;
        this.discriminator = discriminator;
        this.gwId = gwId;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // The result object is changed in place, so ResultCallback receives the same JSON that was
        // reported, including the added ability key.
        result.put("ability", endpointInfo.ability);
        L.i("thing_matter_pair ", "readEndpoint success: " + result);
        new ThirdMatterActiveRequest().reportAbility(uuid, productId, result.toJSONString(), "",
                new ResultCallback(this, result));
    }

    @Override
    public void onError(String errorCode, String error) {
        L.e("thing_matter_pair ", "readEndpoint error: " + errorCode + " " + error);
        // The device node is removed before failing, and the read's own error code is passed on
        // unchanged.
        MatterClustersOperate.removeDeviceNode(nodeId);
        device.onPairFailed(errorCode, error);
    }
}
