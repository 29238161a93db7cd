/*
 * Wraps an IResultCallback so that a LAN control result, given as a nullable error code, becomes
 * onSuccess or onError. deliver is static and takes the wrapper as self. A null code means
 * success; any other code, even an empty one, means failure.
 */
package com.calverex.sdk.hardware;

import com.calverex.smart.sdk.api.IResultCallback;

/**
 * A LAN control request's callback: deliver(self, devId, errorCode, errorMsg) answers it on the
 * thread that runs the posted task, success when no error code came back.
 */
public final class LanControlCallback {
    public final IResultCallback callback;

    public LanControlCallback(IResultCallback callback) {
        this.callback = callback;
    }

    public static void deliver(LanControlCallback self, String devId, String errorCode, String errorMsg) {
        if (errorCode == null) {
            self.callback.onSuccess();
        } else {
            // The message gains the device id; for example, devId "d1" with "timeout" gives "d1:
            // timeout".
            self.callback.onError(errorCode, devId + ": " + errorMsg);
        }
    }
}
