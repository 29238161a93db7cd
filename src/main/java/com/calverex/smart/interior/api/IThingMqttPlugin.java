/*
 * Plugin giving the SDK's MQTT server.
 */
package com.calverex.smart.interior.api;

import com.calverex.smart.interior.mqtt.IThingMqttServer;

public interface IThingMqttPlugin {
    IThingMqttServer getMqttServerInstance();
}
