/*
 * Sends the bind notification for a commissioned node once a connected device pointer for it is
 * available. It first resolves each gateway's Matter node id and asks the device to add those
 * gateway nodes. Only if that succeeds does it pass its stored values to
 * ThingMatterActivatorManager.sendBindNotification. All inputs are fixed at construction, and a
 * failure at either step is only logged.
 */
package com.calverex.sdk.matterlib;

import android.util.Pair;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BindDeviceNotificationCallback implements ConnectedDeviceCallback {

    /**
     * Also passed whole to sendBindNotification, so its size sets only_you even when some ids have
     * no cached device.
     */
    private final Set<String> gatewayDeviceIds;

    private final Pair<String, Integer> ipAndPort;

    private final String compressedFabricId;

    /**
     * Unboxed into the long parameter of sendBindNotification, so it must be non-null once
     * addGatewayNodes succeeds.
     */
    private final Long powerSourceFeature;

    private final long matterNodeId;

    private final int source;
    private final int protocolType;

    private final ThingMatterActivatorManager activatorManager;

    public BindDeviceNotificationCallback(
            ThingMatterActivatorManager activatorManager,
            Set<String> gatewayDeviceIds,
            Pair<String, Integer> ipAndPort,
            String compressedFabricIdHex,
            Long powerSourceFeature,
            long matterNodeId,
            int source,
            int protocolType) {
        this.activatorManager = activatorManager;
        this.gatewayDeviceIds = gatewayDeviceIds;
        this.ipAndPort = ipAndPort;
        this.compressedFabricId = compressedFabricIdHex;
        this.powerSourceFeature = powerSourceFeature;
        this.matterNodeId = matterNodeId;
        this.source = source;
        this.protocolType = protocolType;
    }

    @Override
    public void onDeviceConnected(long devicePointer) {
        L.i(ThingMatterActivatorManager.LOG_TAG, "sendBindDeviceNotification onDeviceConnected");
        // Gateways with no entry in MatterDeviceCache are skipped, so this list can be shorter
        // than gatewayDeviceIds or empty; addGatewayNodes is called either way.
        List<Long> matterNodeIds = new ArrayList<>();
        for (String gatewayDeviceId : gatewayDeviceIds) {
            ThingMatterDeviceBean matterDevice = MatterDeviceCache.getInstance().getMatterDeviceBean(gatewayDeviceId);
            if (matterDevice != null) {
                matterNodeIds.add(matterDevice.getNodeId());
            }
        }

        MatterClustersOperate.addGatewayNodes(devicePointer, matterNodeIds, new IMatterClustersCallback() {
            @Override
            public void onError(int code, String error) {
                // Routed to onConnectionFailure, so an addGatewayNodes error is only logged and no
                // bind notification is sent; the int code widens to long.
                onConnectionFailure(code, error);
            }

            @Override
            public void onSuccess(Pair<Integer, String> data) {
                // sendBindNotification is static; called through the manager, it binds to the class.
                activatorManager.sendBindNotification(
                        ipAndPort,
                        compressedFabricId,
                        powerSourceFeature,
                        matterNodeId,
                        gatewayDeviceIds,
                        source,
                        protocolType);
            }
        });
    }

    @Override
    public void onConnectionFailure(long code, String error) {
        L.w(ThingMatterActivatorManager.LOG_TAG, "sendBindDeviceNotification onConnectionFailure error: " + error);
    }
}
