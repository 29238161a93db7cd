/*
 * Generic listener that receives one typed bean per message.
 */
package com.calverex.smart.interior.device;

/** Hears the MQTT messages of one protocol, each as its bean. */
public interface IDeviceMqttProtocolListener<T> {
    void onResult(T bean);
}
