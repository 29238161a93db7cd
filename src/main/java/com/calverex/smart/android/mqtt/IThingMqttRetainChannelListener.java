/*
 * A single callback that receives each message as an MqttMessageBean.
 */
package com.calverex.smart.android.mqtt;

/** Hears each message that reaches the SDK's MQTT channel. */
public interface IThingMqttRetainChannelListener {
    void onMessageReceived(MqttMessageBean message);
}
