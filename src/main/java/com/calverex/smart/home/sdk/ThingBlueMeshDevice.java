/*
 * Sends dp commands to mesh nodes and relays their reports, both through the mesh gateway, whose
 * device id is the mesh id. A command wraps the dps with a target, either a node cid or a
 * multicast localId, plus pcc, and is sent with the dp-publish protocol. Registering a listener
 * subscribes to the mesh's device topic and narrows the retained channel messages down to this
 * mesh's dp reports. The listener then hears each report with the node's cid.
 */
package com.calverex.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.blemesh.api.IThingBlueMeshDevice;
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.bluemesh.IMeshDevListener;

/**
 * The devices of a mesh, reached through the mesh's gateway, whose id is the mesh id: commands go
 * to it over MQTT, and it reports each node's dps with the node id as cid.
 */
public class ThingBlueMeshDevice implements IThingBlueMeshDevice {
    private final String meshId;
    private IThingMqttRetainChannelListener meshListener;

    public ThingBlueMeshDevice(String meshId) {
        this.meshId = meshId;
    }

    @Override
    public void publishDps(String nodeId, String pcc, String dps, IResultCallback callback) {
        // For example, node "a1", pcc "01" and dps {"1":true} become
        // {"cid":"a1","pcc":"01","dps":{"1":true}}, sent to the mesh id.
        send(new JSONObject().fluentPut("cid", nodeId).fluentPut("pcc", pcc), dps, callback);
    }

    @Override
    public void multicastDps(String localId, String category, String dps, IResultCallback callback) {
        // Multicast puts the category under pcc and addresses nodes by localId instead of cid.
        send(new JSONObject().fluentPut("localId", localId).fluentPut("pcc", category), dps, callback);
    }

    private void send(JSONObject data, String dps, IResultCallback callback) {
        // dps is parsed into an object so that it nests as JSON rather than as a quoted string.
        new ThingSmartDevice(meshId).send(data.fluentPut("dps", JSONObject.parseObject(dps)),
                ThingSmartDevice.PROTOCOL_DP_PUBLISH, callback);
    }

    /** One listener at a time hears the nodes' dp reports. */
    @Override
    public void registerMeshDevListener(IMeshDevListener listener) {
        // The previous listener is removed first, so this object has at most one registered on the
        // channel.
        unRegisterMeshDevListener();
        meshListener = message -> {
            JSONObject dps = ThingSmartDevice.reportedDps(message);
            // Messages that carry no reported dps, or that come from another device, are dropped.
            // The node is named by the cid inside the message's data object.
            if (dps != null && meshId.equals(message.getDataId())) {
                listener.onDpUpdate(message.getData().getJSONObject("data").getString("cid"), dps.toJSONString(), false);
            }
        };
        // The topic is subscribed on every registration. unRegisterMeshDevListener removes only
        // the channel listener, not the subscription.
        ThingMqttServer.INSTANCE.subscribe(ThingMqttServer.deviceTopic(meshId), null);
        ThingMqttServer.INSTANCE.registerMqttRetainChannelListener(meshListener);
    }

    @Override
    public void unRegisterMeshDevListener() {
        ThingMqttServer.INSTANCE.removeMqttRetainChannelListener(meshListener);
        meshListener = null;
    }
}
