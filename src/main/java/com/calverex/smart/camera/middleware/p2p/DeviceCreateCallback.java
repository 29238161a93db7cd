/*
 * Wraps a caller's callback so that a virtual camera's connect can report its result without a
 * null check of its own. Success and failure pass straight through with the same session id,
 * request id, and data or error code. When the wrapped callback is null, both calls do nothing.
 */
package com.calverex.smart.camera.middleware.p2p;

import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;

/** Tells the caller of a virtual camera's connect whether its device was created and connected. */
public class DeviceCreateCallback implements OperationDelegateCallBack {
    private final OperationDelegateCallBack callBack;

    public DeviceCreateCallback(OperationDelegateCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onSuccess(int sessionId, int requestId, String data) {
        if (callBack != null) {
            callBack.onSuccess(sessionId, requestId, data);
        }
    }

    @Override
    public void onFailure(int sessionId, int requestId, int errCode) {
        if (callBack != null) {
            callBack.onFailure(sessionId, requestId, errCode);
        }
    }
}
