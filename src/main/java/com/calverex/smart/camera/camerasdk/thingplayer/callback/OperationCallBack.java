/*
 * Answers one asynchronous call with its session and request ids, the result text or an error
 * code, and the caller's extInfo.
 */
package com.calverex.smart.camera.camerasdk.thingplayer.callback;

/** The answer to one call, with the caller's extInfo handed back. */
public interface OperationCallBack {
    void onSuccess(int sessionId, int requestId, String data, Object extInfo);

    void onFailure(int sessionId, int requestId, int errCode, Object extInfo);
}
