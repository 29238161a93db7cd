package com.calverex.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ProductBean;

import java.util.Map;

/** A device's control: dps go to the device over the SDK's MQTT channel, unbinding to the cloud. */
public class ThingSmartDevice implements IThingDevice {
    /** Protocol number of a dp command in the MQTT message. */
    public static final int PROTOCOL_DP_PUBLISH = 5;
    public static final String API_REMOVE = "thing.m.device.remove";
    private final String devId;

    public ThingSmartDevice(String devId) {
        this.devId = devId;
    }

    /** The topic that carries commands to the device. */
    public static String commandTopic(String devId) {
        return "smart/device/in/" + devId;
    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {
        IThingMqttPlugin mqtt = PluginManager.service(IThingMqttPlugin.class);
        if (mqtt == null) {
            callback.onError("MQTT_UNAVAILABLE", "no MQTT channel");
            return;
        }
        JSONObject data = new JSONObject();
        data.put("devId", devId);
        data.put("dps", JSONObject.parseObject(dps));
        mqtt.getMqttServerInstance().sendDeviceMqttMessage(devId, data, PROTOCOL_DP_PUBLISH, callback);
    }

    @Override
    public void publishDps(String dpCode, Object value, IResultCallback callback) {
        String dpId = dpIdOf(dpCode);
        if (dpId == null) {
            callback.onError("DP_NOT_FOUND", devId + " has no dp " + dpCode);
            return;
        }
        JSONObject dps = new JSONObject();
        dps.put(dpId, value);
        publishDps(dps.toJSONString(), callback);
    }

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
                ThingHomeSdk.getDataInstance().removeDeviceBean(devId);
                callback.onSuccess();
            }
        });
    }
}
