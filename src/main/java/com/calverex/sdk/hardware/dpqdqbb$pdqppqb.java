package com.calverex.sdk.hardware;

import com.calverex.smart.sdk.api.IResultCallback;

/**
 * A LAN control request's callback: a(self, devId, errorCode, errorMsg) answers it on the thread
 * that runs the posted task, success when no error code came back.
 */
public final class dpqdqbb$pdqppqb {
    public final IResultCallback callback;

    public dpqdqbb$pdqppqb(IResultCallback callback) {
        this.callback = callback;
    }

    public static void a(dpqdqbb$pdqppqb self, String devId, String errorCode, String errorMsg) {
        if (errorCode == null) {
            self.callback.onSuccess();
        } else {
            self.callback.onError(errorCode, devId + ": " + errorMsg);
        }
    }
}
