/*
 * Listener receiving either the device's text answer or an error code with a message.
 */
package com.calverex.smart.interior.hardware;

/** The one outcome of a LAN configuration: what the device answered, or an error. */
public interface IDeviceHardwareResultListener {
    void onSuccess(String result);

    void onError(String errorCode, String errorMsg);
}
