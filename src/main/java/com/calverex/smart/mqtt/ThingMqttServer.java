package com.calverex.smart.mqtt;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.interior.mqtt.IThingMqttServer;
import com.calverex.smart.sdk.api.IResultCallback;

import cloud.MqttBroker;

/** The SDK's MQTT channel, on the cloud's broker. */
public final class ThingMqttServer implements IThingMqttServer {
    private static final String TAG = "ThingMqttServer";
    public static final ThingMqttServer INSTANCE = new ThingMqttServer();

    private ThingMqttServer() {
    }

    @Override
    public void subscribe(String topic, IResultCallback callback) {
        MqttBroker.getInstance().subscribe(topic, (t, payload) -> L.d(TAG, "message on " + t + ": " + payload));
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void publish(String topic, String message, IResultCallback callback) {
        L.d(TAG, "publish to " + topic + ": " + message);
        MqttBroker.getInstance().publish(topic, message);
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
