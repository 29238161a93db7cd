/*
 * Declares the P2P camera contract that the app holds for one device, on top of ICameraP2P. Its
 * connect overloads differ only in what the caller supplies: the device id alone, a P2P mode, an
 * audio sync flag, or camera info already in hand. Disconnect, the connect-state query and preview
 * start also report through OperationDelegateCallBack. setSync picks whether the calls run on the
 * caller's thread or on an executor.
 */
package com.calverex.smart.camera.middleware.p2p;

import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean;
import com.calverex.smart.camera.ipccamerasdk.p2p.ICameraP2P;

import java.util.concurrent.Executor;

/**
 * The P2P camera of one device, as the app holds it: it fetches the device's camera info from the
 * cloud to connect, and answers the camera's calls as ICameraP2P does.
 */
public interface IThingSmartCameraP2P extends ICameraP2P {
    void connect(String devId, OperationDelegateCallBack callBack);

    /** mode is the native connect's P2P mode; 1 is the default. */
    void connect(String devId, int mode, OperationDelegateCallBack callBack);

    void connect(String devId, boolean audioPlaySync, OperationDelegateCallBack callBack);

    /** Connects with camera info the caller already has. */
    void connect(String devId, CameraInfoBean info, OperationDelegateCallBack callBack);

    void connectWithDevId(String devId, OperationDelegateCallBack callBack);

    void disconnect(OperationDelegateCallBack callBack);

    /** Answers "true" while a connect is under way or the session is up, else "false". */
    void isConnecting(OperationDelegateCallBack callBack);

    /** Runs the calls on the caller's thread, or on the given executor when the façade queues. */
    void setSync(Executor executor);

    /** Starts the preview at the clarity of the device's camera info. */
    void startPreview(OperationDelegateCallBack callBack);
}
