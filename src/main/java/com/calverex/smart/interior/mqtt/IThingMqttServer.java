package com.calverex.smart.interior.mqtt;

import com.calverex.smart.sdk.api.IResultCallback;

/** The SDK's channel to the cloud's MQTT broker. */
public interface IThingMqttServer {
    void subscribe(String topic, IResultCallback callback);

    void publish(String topic, String message, IResultCallback callback);
}
