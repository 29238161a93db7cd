/*
 * Controls one device, named by its devId. Every call reads the device's DeviceBean and
 * ProductBean from the shared data store, so nothing is cached here. Commands and scene messages
 * all go through send, which finds the MQTT plugin, picks the topic owner and forwards the
 * callback. A dp code is first turned into a dp id through the product schema. Dp reports reach an
 * IDevListener through a wrapper registered on the shared MQTT server, and removal goes to the
 * cloud over HTTP.
 */
package com.calverex.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener;
import com.calverex.smart.android.mqtt.MqttMessageBean;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ProductBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device's control: dps go to the device over the SDK's MQTT channel, unbinding to the cloud. A
 * Zigbee gateway also keeps scenes for its sub-devices and runs them.
 */
public class ThingSmartDevice implements IThingDevice {
    /** Protocol number of a dp command in the MQTT message. */
    public static final int PROTOCOL_DP_PUBLISH = 5;
    /** Protocol number of a device's report of its dps. */
    public static final int PROTOCOL_DP_REPORT = 4;
    /** Protocol number of a gateway's scene messages, both ways; action says what the message does. */
    public static final int PROTOCOL_GATEWAY_SCENE = 205;
    /**
     * Values of the action field in a PROTOCOL_GATEWAY_SCENE message.
     */
    public static final int SCENE_ADD = 1;
    public static final int SCENE_REMOVE = 2;
    public static final int SCENE_EXECUTE = 3;
    public static final String API_REMOVE = "thing.m.device.remove";
    private final String devId;
    /**
     * Holds one wrapper for each registerDevListener call, so unRegisterDevListener can remove
     * every wrapper at once.
     */
    private final List<IThingMqttRetainChannelListener> devListeners = new CopyOnWriteArrayList<>();

    public ThingSmartDevice(String devId) {
        this.devId = devId;
    }

    /** The topic that carries commands to the device. */
    public static String commandTopic(String devId) {
        // For devId "abc" this gives "smart/device/in/abc".
        return "smart/device/in/" + devId;
    }

    /** The dps of a dp report, else null. */
    static JSONObject reportedDps(MqttMessageBean message) {
        // Messages with any other protocol, such as scene answers on 205, give null, so listeners
        // skip them.
        if (message.getProtocol() != PROTOCOL_DP_REPORT) {
            return null;
        }
        JSONObject data = message.getData().getJSONObject("data");
        // A report looks like {data: {dps: {...}}}; a message without data or without dps gives
        // null.
        return data == null ? null : data.getJSONObject("dps");
    }

    /** Sends the data to the device's command topic; a sub-device's go to its gateway's, with its cid. */
    void send(Map<String, Object> data, int protocol, IResultCallback callback) {
        IThingMqttPlugin mqtt = PluginManager.service(IThingMqttPlugin.class);
        // With no MQTT plugin registered, nothing is sent and the callback gets the error straight
        // away.
        if (mqtt == null) {
            callback.onError("MQTT_UNAVAILABLE", "no MQTT channel");
            return;
        }
        DeviceBean device = ThingHomeSdk.getDataInstance().getDeviceBean(devId);
        // A device missing from the store is addressed by its own devId. A sub-device's
        // communication id differs from its devId, and that is the only case that adds cid. When
        // target differs, device cannot be null, because the null case sets target to devId. For
        // sub-device "s1" on gateway "g1" with nodeId "n1", the map goes to "g1" with cid "n1".
        // The caller's map is changed in place.
        String target = device == null ? devId : device.getCommunicationId();
        if (!devId.equals(target)) {
            data.put("cid", device.nodeId);
        }
        mqtt.getMqttServerInstance().sendDeviceMqttMessage(target, data, protocol, callback);
    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {
        JSONObject data = new JSONObject();
        data.put("devId", devId);
        // The dps string must be a JSON object; parseObject throws on malformed text before
        // anything is sent.
        data.put("dps", JSONObject.parseObject(dps));
        send(data, PROTOCOL_DP_PUBLISH, callback);
    }

    @Override
    public void publishDps(String dpCode, Object value, IResultCallback callback) {
        // For example, dpCode "switch_1" whose schema key is "1" sends {"1": value}; the dp is
        // looked up first, so an unknown code never reaches MQTT.
        String dpId = dpIdOf(dpCode);
        if (dpId == null) {
            callback.onError("DP_NOT_FOUND", devId + " has no dp " + dpCode);
            return;
        }
        JSONObject dps = new JSONObject();
        dps.put(dpId, value);
        publishDps(dps.toJSONString(), callback);
    }

    /**
     * Prefers the product stored on the device, then the store's product for that id and version.
     * It returns null when the device, the product or the schema map is missing, and the first
     * entry whose code matches wins.
     */
    private String dpIdOf(String dpCode) {
        ThingHomeDataStore data = ThingHomeSdk.getDataInstance();
        DeviceBean device = data.getDeviceBean(devId);
        if (device == null) {
            return null;
        }
        ProductBean product = device.productBean != null ? device.productBean
                : data.getProductBeanByVer(device.productId, device.productVer);
        if (product == null || product.schemaInfo == null || product.schemaInfo.schemaMap == null) {
            return null;
        }
        for (Map.Entry<String, SchemaBean> entry : product.schemaInfo.schemaMap.entrySet()) {
            if (dpCode.equals(entry.getValue().code)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void removeDevice(IResultCallback callback) {
        ApiParams params = new ApiParams(API_REMOVE, "1.0", true);
        params.putPostData("devId", devId);
        new Business().asyncRequest(params, Boolean.class, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // The local bean is dropped only after the cloud confirms; on failure it stays in
                // the store.
                ThingHomeSdk.getDataInstance().removeDeviceBean(devId);
                callback.onSuccess();
            }
        });
    }

    /** An infrared gateway sends the sub-device's action; reportDps is the state it then reports for it. */
    @Override
    public void infraredPublishDps(String subDevId, String actionDps, String reportDps, IResultCallback callback) {
        // This object's devId, the gateway, picks the topic through send, while subDevId only
        // fills the message's devId field.
        send(new JSONObject().fluentPut("devId", subDevId).fluentPut("dps", JSONObject.parseObject(actionDps))
                .fluentPut("reportDps", JSONObject.parseObject(reportDps)), PROTOCOL_DP_PUBLISH, callback);
    }

    /** Each listener hears the device's dp reports until unRegisterDevListener. */
    @Override
    public void registerDevListener(IDevListener listener) {
        // The wrapper sits on the shared MQTT server, so it passes a message on only when it is a
        // dp report whose dataId is this device.
        IThingMqttRetainChannelListener onReport = message -> {
            JSONObject dps = reportedDps(message);
            if (dps != null && devId.equals(message.getDataId())) {
                listener.onDpUpdate(devId, dps.toJSONString());
            }
        };
        devListeners.add(onReport);
        ThingMqttServer.INSTANCE.registerMqttRetainChannelListener(onReport);
    }

    @Override
    public void unRegisterDevListener() {
        for (IThingMqttRetainChannelListener listener : devListeners) {
            ThingMqttServer.INSTANCE.removeMqttRetainChannelListener(listener);
        }
        // The list is cleared after the loop, so every wrapper is removed from the server before
        // its reference is lost.
        devListeners.clear();
    }

    /** Stores a scene (gid, sid) on the gateway for its sub-devices cids; the gateway answers each. */
    public void addZigBeeScene(List<String> cids, String gid, String sid, IResultCallback callback) {
        sendScene(SCENE_ADD, new JSONObject().fluentPut("cids", cids).fluentPut("gid", gid).fluentPut("sid", sid), callback);
    }

    public void removeZigBeeScene(List<String> cids, String gid, String sid, IResultCallback callback) {
        sendScene(SCENE_REMOVE, new JSONObject().fluentPut("cids", cids).fluentPut("gid", gid).fluentPut("sid", sid), callback);
    }

    public void localSceneExecute(String gid, String sid, IResultCallback callback) {
        sendScene(SCENE_EXECUTE, new JSONObject().fluentPut("gid", gid).fluentPut("sid", sid), callback);
    }

    /** The SDK reaches the gateway over MQTT alone, so a local scene runs as sceneExecuteMqtt does. */
    public void localSceneExecuteNew(String sceneId, IResultCallback callback) {
        // The sceneId goes out as a SCENE_EXECUTE message like sceneExecuteMqtt's, with no gid or
        // sid.
        sceneExecuteMqtt(sceneId, callback);
    }

    public void sceneExecuteMqtt(String sceneId, IResultCallback callback) {
        sendScene(SCENE_EXECUTE, new JSONObject().fluentPut("sceneId", sceneId), callback);
    }

    private void sendScene(int action, JSONObject data, IResultCallback callback) {
        // fluentPut adds action to the same object, so localSceneExecute("g", "s") sends {gid:
        // "g", sid: "s", action: 3} with protocol 205.
        send(data.fluentPut("action", action), PROTOCOL_GATEWAY_SCENE, callback);
    }
}
