/*
 * Answers one camera call with its session and request ids and either the result text or an error
 * code.
 */
package com.calverex.smart.camera.camerasdk.thingplayer.callback;

/** The answer to one camera call: each call answers one of the two, once. */
public interface OperationDelegateCallBack {
    void onSuccess(int sessionId, int requestId, String data);

    void onFailure(int sessionId, int requestId, int errCode);
}
