/*
 * Callback for the ability report of a third-party Matter device. On success it stores the cloud's
 * product id on the device, when one came back, and then activates the device with the pairing
 * parameters held by the outer EndpointReadCallback. On failure it removes the node and reports
 * pairing as failed.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.MatterProductInfoBean;

/** Once the abilities are reported, activates the third-party device as the Thing product the cloud gave. */
public class ResultCallback implements IThingDataCallback<MatterProductInfoBean> {
    private final EndpointReadCallback outer;
    /**
     * Used only in the log line; the report has already been sent by the time this callback runs.
     */
    private final JSONObject abilities;

    public ResultCallback(EndpointReadCallback outer, JSONObject abilities) {
        this.outer = outer;
        this.abilities = abilities;
    }

    @Override
    public void onSuccess(MatterProductInfoBean productInfo) {
        L.i("thing_matter_pair ", "ability reported: " + abilities + ", product: " + (productInfo == null ? null : productInfo.productId));
        // A null answer or an empty product id leaves the device's current product id in place,
        // and activation still goes ahead.
        if (productInfo != null && !TextUtils.isEmpty(productInfo.productId)) {
            outer.device.matterDevice.setThingProductId(productInfo.productId);
        }
        ThingMatterActivatorManager.getInstance().activateThirdMatterDevice(outer.spaceId, outer.typeCode,
                outer.endpointInfo, outer.activationType, outer.productId, outer.uuid, outer.discriminator,
                outer.device.matterDevice, outer.nodeId, outer.gwId);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        L.e("thing_matter_pair ", "reportAbility error: " + errorCode + " " + errorMessage);
        // The node is removed before onPairFailed, matching the endpoint-read failure path.
        MatterClustersOperate.removeDeviceNode(outer.nodeId);
        outer.device.onPairFailed(errorCode, errorMessage);
    }
}
