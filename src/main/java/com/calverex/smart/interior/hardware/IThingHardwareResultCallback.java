/*
 * Callback receiving an error, or a success flag with the raw bytes of the answer.
 */
package com.calverex.smart.interior.hardware;

public interface IThingHardwareResultCallback {
    void onError(String errorCode, String errorMessage);

    /** The device's answer. */
    void onSuccess(boolean success, byte[] data);
}
