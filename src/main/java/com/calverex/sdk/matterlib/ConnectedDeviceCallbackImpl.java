/*
 * Holds the activation data gathered by activateDevice while a connected-device pointer is
 * requested. Once the connection is up, it hands itself and the node id to ReadEndpointsCallback.
 * A failed connection ends the pairing with code 3005.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

public class ConnectedDeviceCallbackImpl implements ConnectedDeviceCallback {

    public final ThingCommissionMatterDevice device;
    public final MatterDeviceTypeEnum deviceType;
    public final String vendorIdStr;
    public final String productIdStr;
    public final long spaceId;
    /**
     * Receives deviceTypeCode from activateDevice: 2 for an mDNS-found device whose type is not
     * ON_NETWORK, otherwise 1.
     */
    public final int activationType;
    public final int discriminator;
    public final String gwId;

    public ConnectedDeviceCallbackImpl(
            ThingCommissionMatterDevice thingCommissionMatterDevice,
            MatterDeviceTypeEnum typeEnum,
            String vendorIdStr,
            String productIdStr,
            long spaceId,
            int activationType,
            int discriminator,
            String gwId) {
        this.device = thingCommissionMatterDevice;
        this.deviceType = typeEnum;
        this.vendorIdStr = vendorIdStr;
        this.productIdStr = productIdStr;
        this.spaceId = spaceId;
        this.activationType = activationType;
        this.discriminator = discriminator;
        this.gwId = gwId;
    }

    /**
     * ReadEndpointsCallback gets this object so it can reach the captured activation fields after
     * the endpoints are read.
     */
    @Override
    public void onDeviceConnected(long nodeId) {
        // 获取EndpointInfo
        MatterClustersOperate.readEndpoints(nodeId, new ReadEndpointsCallback(this, nodeId));
    }

    @Override
    public void onConnectionFailure(long nodeId, String error) {
        // A connection failure ends the pairing: onPairFailed notifies the callback once and
        // releases the session.
        L.e("thing_matter_pair ", "getConnectedDevicePointer error: " + error);
        device.onPairFailed("3005", error);
    }
}
