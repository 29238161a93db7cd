/*
 * Interface for the MQTT channel: subscribe, publish, send a device command, and register
 * listeners for messages and for link changes. ThingMqttServer implements it over the cloud's
 * broker.
 */
package com.calverex.smart.interior.mqtt;

import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener;
import com.calverex.smart.sdk.api.IResultCallback;

import java.util.Map;

/** The SDK's channel to the cloud's MQTT broker. */
public interface IThingMqttServer {
    /**
     * The callback reports the subscription request.
     */
    void subscribe(String topic, IResultCallback callback);

    void publish(String topic, String message, IResultCallback callback);

    /** Sends {protocol, t, data} to the device's command topic. */
    void sendDeviceMqttMessage(String devId, Map<String, Object> data, int protocol, IResultCallback callback);

    /**
     * Listeners receive each message that arrives on a subscribed topic.
     */
    void registerMqttRetainChannelListener(IThingMqttRetainChannelListener listener);

    /**
     * The listener stops receiving messages.
     */
    void removeMqttRetainChannelListener(IThingMqttRetainChannelListener listener);

    /** The callback hears when the link to the broker is lost or made again. */
    void registerMqttCallback(IMqttServerStatusCallback callback);
}
