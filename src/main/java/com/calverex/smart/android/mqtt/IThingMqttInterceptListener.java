/*
 * Adds a boolean hook to the plain channel listener, so an implementer must supply both methods.
 */
package com.calverex.smart.android.mqtt;

/** A channel listener that may keep a message from the listeners after it by answering true. */
public interface IThingMqttInterceptListener extends IThingMqttRetainChannelListener {
    boolean onMessageIntercept(MqttMessageBean message);
}
