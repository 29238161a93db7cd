/*
 * Callback for the broker link. ThingMqttServer passes the code MQTT_CONNECTION_LOST to
 * onConnectError.
 */
package com.calverex.smart.interior.mqtt;

/** Hears when the link to the MQTT broker is lost or made again. */
public interface IMqttServerStatusCallback {
    void onConnectError(String code, String error);

    void onConnectSuccess();
}
