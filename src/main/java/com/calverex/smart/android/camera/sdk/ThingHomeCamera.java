/*
 * Listens on the SDK's MQTT retain channel from construction on and sends each message on by its
 * protocol. For 43 it converts the "data" object of the message's data into one CameraPushDataBean
 * and hands that same instance to every push listener. For 308 it gives each call listener the
 * message data serialized as JSON text. Other protocols are ignored. Both listener lists are
 * copy-on-write, so registering or removing a listener during a dispatch does not disturb the loop
 * in progress.
 */
package com.calverex.smart.android.camera.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.camera.api.bean.CameraPushDataBean;
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener;
import com.calverex.smart.android.mqtt.MqttMessageBean;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.interior.mqtt.IThingMqttServer;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingGetBeanCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cameras' messages on the SDK's MQTT channel: pushes (protocol 43) such as doorbell rings go
 * to the push listeners as beans, call events (308) to the 308 listeners as the whole message.
 */
public final class ThingHomeCamera implements IThingMqttRetainChannelListener {
    public static final int PROTOCOL_PUSH = 43;
    public static final int PROTOCOL_CALL = 308;
    /**
     * Uses a plain add, so registering the same listener twice makes it hear each push twice,
     * unlike the 308 list, which uses addIfAbsent.
     */
    private final List<IThingGetBeanCallback<CameraPushDataBean>> pushListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IThingGetBeanCallback<String>> callListeners = new CopyOnWriteArrayList<>();

    /**
     * Package-private, so instances come from this package, as ThingIPCSdk.HomeProxy makes them;
     * each instance registers itself with the MQTT server.
     */
    ThingHomeCamera() {
        mqtt().registerMqttRetainChannelListener(this);
    }

    private static IThingMqttServer mqtt() {
        return PluginManager.service(IThingMqttPlugin.class).getMqttServerInstance();
    }

    public void registerCameraPushListener(IThingGetBeanCallback<CameraPushDataBean> listener) {
        pushListeners.add(listener);
    }

    public void registerCamera308Listener(IThingGetBeanCallback<String> listener) {
        callListeners.addIfAbsent(listener);
    }

    public void unRegisterCamera308Listener(IThingGetBeanCallback<String> listener) {
        callListeners.remove(listener);
    }

    /** Sends the message to the device, as the data of a message of the protocol. */
    public void publish(String devId, String pv, String localKey, JSONObject message, int protocol, IResultCallback callback) {
        // Passes the message straight to the MQTT server, and the callback hears the outcome of
        // that send.
        mqtt().sendDeviceMqttMessage(devId, message, protocol, callback);
    }

    @Override
    public void onMessageReceived(MqttMessageBean message) {
        if (message.getProtocol() == PROTOCOL_PUSH) {
            CameraPushDataBean push = message.getData().getObject("data", CameraPushDataBean.class);
            for (IThingGetBeanCallback<CameraPushDataBean> listener : pushListeners) {
                listener.onResult(push);
            }
        } else if (message.getProtocol() == PROTOCOL_CALL) {
            for (IThingGetBeanCallback<String> listener : callListeners) {
                // Serializes the data again for each listener, so each gets an equal but separate
                // string.
                listener.onResult(message.getData().toJSONString());
            }
        }
    }
}
