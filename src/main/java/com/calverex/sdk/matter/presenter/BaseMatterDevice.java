/*
 * Sends a request to one device over an ordered list of channels and delivers the device's answer
 * as a string. publishCommandInPipeline builds one module per CommunicationEnum value, and send
 * walks the list by index. A LAN module tries the local hardware query and, on any failure, moves
 * to the next index. Any other module goes to MQTT, which ends the walk because it reports its own
 * failures. On MQTT, a listener, a ten-second main-thread timeout and the send's error callback
 * race to answer, and a shared AtomicBoolean lets only the first one through.
 */
package com.calverex.sdk.matter.presenter;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.hardware.enums.FrameTypeEnum;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.android.mqtt.IThingMqttInterceptListener;
import com.calverex.smart.android.mqtt.MqttMessageBean;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.hardware.IThingHardwareResultCallback;
import com.calverex.smart.interior.hardware.builder.ThingQueryInfoBuilder;
import com.calverex.smart.interior.mqtt.IThingMqttServer;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A device (or gateway) that runs requests for the app: {reqType, data} goes to it on the first
 * channel that works, in the order given (LAN, then MQTT with protocol 22), and its answer
 * {reqType, data} comes back (on MQTT with protocol 23 and the same reqType and seq); an answer
 * whose status is not 0 is a failure.
 */
public abstract class BaseMatterDevice {
    public static final int PROTOCOL_REQUEST = 22;
    public static final int PROTOCOL_ANSWER = 23;
    /**
     * How long MQTT waits for a matching protocol 23 answer before failing with 3006.
     */
    private static final long ANSWER_TIMEOUT_MS = 10000;
    /**
     * Timeouts are posted to the main looper, so they fire on the main thread whatever thread made
     * the request.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected final String devId;

    protected BaseMatterDevice(String devId) {
        this.devId = devId;
    }

    /** Runs a Matter command on the device: LAN first, then MQTT. */
    protected void publishCommandInPipeline(String reqType, JSONObject data, IThingDataCallback<String> callback) {
        List<DeviceRespBean.CommunicationModuleT> modules = new ArrayList<>();
        // Modules follow the enum's declaration order, which is the order send tries them in.
        for (CommunicationEnum channel : CommunicationEnum.values()) {
            DeviceRespBean.CommunicationModuleT module = new DeviceRespBean.CommunicationModuleT();
            module.setType(channel.getType());
            modules.add(module);
        }
        publishCommand(reqType, data, modules, callback);
    }

    public void publishCommand(String reqType, JSONObject data, List<DeviceRespBean.CommunicationModuleT> modules,
                               IThingDataCallback<String> callback) {
        send(reqType, data, modules, 0, callback);
    }

    private void send(String reqType, JSONObject data, List<DeviceRespBean.CommunicationModuleT> modules, int index,
                      IThingDataCallback<String> callback) {
        // Reached when every LAN module before this index failed. For example, with a single LAN
        // module that fails, index becomes 1, equals the size, and the caller gets 3054.
        if (index >= modules.size()) {
            callback.onError("3054", devId + " is not reachable");
        } else if (modules.get(index).type == CommunicationEnum.LAN.getType()) {
            // The Runnable carries index + 1, so each LAN failure moves the walk exactly one step
            // on.
            sendLan(reqType, data, () -> send(reqType, data, modules, index + 1, callback), callback);
        } else {
            // No continuation is passed here: an MQTT failure or timeout goes straight to the
            // caller.
            sendMqtt(reqType, data, callback);
        }
    }

    private static JSONObject request(String reqType, JSONObject data) {
        // An ordered JSONObject, so reqType is serialized before data.
        JSONObject request = new JSONObject(true);
        request.put("reqType", reqType);
        request.put("data", data);
        return request;
    }

    /** Asks the device on its LAN channel; without one, or when that fails, the next channel is tried. */
    private void sendLan(String reqType, JSONObject data, Runnable next, IThingDataCallback<String> callback) {
        IThingHardwarePlugin plugin = PluginManager.service(IThingHardwarePlugin.class);
        HgwBean hgwBean = plugin == null ? null : plugin.getHardwareInstance().getDevId(devId);
        IThingDevicePlugin devicePlugin = PluginManager.service(IThingDevicePlugin.class);
        DeviceBean device = devicePlugin == null ? null : devicePlugin.getDevListCacheManager().getDeviceBean(devId);
        // The gateway entry supplies the protocol version and the cached device supplies the local
        // key; lacking either is treated as a LAN failure.
        if (hgwBean == null || device == null) {
            next.run();
            return;
        }
        plugin.getHardwareBusinessInstance().getFrameTypeQueryManager().newHardwareQueryInstance(new ThingQueryInfoBuilder()
                .setMatter(true)
                .setDeviceId(devId)
                .setData(request(reqType, data))
                .setLocalKey(device.getLocalKey())
                .setLpv(hgwBean.getVersion())
                .setFrameType(FrameTypeEnum.FRM_LAN_EXT_STREAM.getType())
                .setResultCallback(new IThingHardwareResultCallback() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // Any LAN error code is dropped and the next channel is tried, so it never
                        // reaches the caller.
                        next.run();
                    }

                    @Override
                    public void onSuccess(boolean success, byte[] answer) {
                        // The success flag is not checked; the answer bytes are decoded as UTF-8
                        // and passed on unchanged.
                        callback.onSuccess(new String(answer, StandardCharsets.UTF_8));
                    }
                })).query();
    }

    private void sendMqtt(String reqType, JSONObject data, IThingDataCallback<String> callback) {
        IThingDevicePlugin plugin = PluginManager.service(IThingDevicePlugin.class);
        if (plugin == null) {
            callback.onError("3054", "no MQTT channel");
            return;
        }
        IThingMqttServer mqtt = plugin.getMqttChannelInstance();
        // The seq the device must echo in its answer body; a request without one accepts the first
        // answer with the right reqType.
        String seq = data.getString("seq");
        AtomicBoolean answered = new AtomicBoolean();
        IThingMqttInterceptListener listener = new IThingMqttInterceptListener() {
            @Override
            public boolean onMessageIntercept(MqttMessageBean message) {
                return false;
            }

            @Override
            public void onMessageReceived(MqttMessageBean message) {
                JSONObject answer = message.getData().getJSONObject("data");
                JSONObject body = answer == null ? null : answer.getJSONObject("data");
                // An answer counts only if it is protocol 23 from this device with the same
                // reqType and a matching seq; compareAndSet then checks that the timeout or a send
                // failure has not already answered.
                if (message.getProtocol() == PROTOCOL_ANSWER && devId.equals(message.getDataId())
                        && reqType.equals(answer.getString("reqType"))
                        && (seq == null || body != null && seq.equals(body.getString("seq")))
                        && answered.compareAndSet(false, true)) {
                    mqtt.removeMqttRetainChannelListener(this);
                    // A body whose status is not 0 fails, with the status as the code. A missing
                    // body or status 0 succeeds, handing over the whole answer (reqType and data)
                    // as JSON text.
                    if (body != null && body.getIntValue("status") != 0) {
                        callback.onError(body.getString("status"), body.getString("error"));
                    } else {
                        callback.onSuccess(answer.toJSONString());
                    }
                }
            }
        };
        Runnable timeout = () -> {
            // Fires only when nothing has answered within ANSWER_TIMEOUT_MS; the listener is
            // removed so it stops matching messages.
            if (answered.compareAndSet(false, true)) {
                mqtt.removeMqttRetainChannelListener(listener);
                callback.onError("3006", devId + " did not answer " + reqType);
            }
        };
        // The device topic is subscribed and the listener registered before sending, so a quick
        // answer is not missed.
        mqtt.subscribe(ThingMqttServer.deviceTopic(devId), null);
        mqtt.registerMqttRetainChannelListener(listener);
        MAIN.postDelayed(timeout, ANSWER_TIMEOUT_MS);
        // Copies the request into a HashMap to match the Map parameter of the send API.
        Map<String, Object> message = new HashMap<>(request(reqType, data));
        mqtt.sendDeviceMqttMessage(devId, message, PROTOCOL_REQUEST, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                // A failed send cancels the timeout and, unless an answer already arrived, reports
                // the send's own code and error.
                MAIN.removeCallbacks(timeout);
                if (answered.compareAndSet(false, true)) {
                    mqtt.removeMqttRetainChannelListener(listener);
                    callback.onError(code, error);
                }
            }

            @Override
            public void onSuccess() {
            }
        });
    }
}
