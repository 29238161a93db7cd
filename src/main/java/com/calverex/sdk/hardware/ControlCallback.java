/*
 * HardwareManager's sendLocalControl calls this; the code in onError is the send's result.
 */
package com.calverex.sdk.hardware;

/** Whether a LAN control frame went out. */
public interface ControlCallback {
    void onError(String errorCode, String errorMsg);

    void onSuccess();
}
