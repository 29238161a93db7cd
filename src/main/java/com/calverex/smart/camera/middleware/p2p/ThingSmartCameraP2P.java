/*
 * Wraps the base camera P2P session so that connect, disconnect, destroy and connection-state
 * calls can leave the caller's thread. Each public override checks isAsync and the current thread.
 * When posting is on and the thread is not an SDK worker, it wraps a private do* helper in a
 * lambda and hands it to execute(). Otherwise it calls the base implementation inline. getExecutor
 * picks a user executor first, then the inner camera's executor, then the shared
 * UPThreadPoolManager pool. Calling setSync switches posting off for the life of the object.
 */
package com.calverex.smart.camera.middleware.p2p;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean;
import com.calverex.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.calverex.smart.camera.middleware.InnerConnectParams;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.camera.utils.chaos.thread.UPThreadPoolManager;

import java.util.concurrent.Executor;

@Keep
public class ThingSmartCameraP2P extends BaseCameraP2P {
    /**
     * Starts true, so calls are posted by default. setSync is the only place that clears it, and
     * nothing sets it back.
     */
    private boolean isAsync = true;
    /**
     * Stays null until setSync is called; once set, getExecutor prefers it over every other
     * executor.
     */
    private Executor userExecutor;

    // Threads of the SDK executor carry the "ipcsdk-" prefix in their name.
    private boolean isNotInAsyncThread() {
        // Example: a call made on "main" returns true and is posted, while one on a thread named
        // "ipcsdk-pool-1" returns false and runs inline.
        return !Thread.currentThread().getName().contains("ipcsdk-");
    }

    @Override
    public void connect(String p2pId, int mode, OperationDelegateCallBack operationDelegateCallBack) {
        // A posted call returns at once, and its result arrives only through the callback, on the
        // executor's thread.
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doConnectWithMode(p2pId, mode, operationDelegateCallBack));
        } else {
            super.connect(p2pId, mode, operationDelegateCallBack);
        }
    }

    @Override
    public void connectWithDevId(String devId, OperationDelegateCallBack operationDelegateCallBack) {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doConnectWithDevId(devId, operationDelegateCallBack));
        } else {
            super.connectWithDevId(devId, operationDelegateCallBack);
        }
    }

    @Override
    public void destroyP2P() {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doDestroyP2P());
        } else {
            super.destroyP2P();
        }
    }

    @Override
    public void disconnect(OperationDelegateCallBack operationDelegateCallBack) {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doDisconnect(operationDelegateCallBack));
        } else {
            super.disconnect(operationDelegateCallBack);
        }
    }

    @Override
    public void execute(Runnable runnable) {
        // getExecutor returns null only when choosing an executor throws. The runnable is then
        // dropped, so a posted call's callback is never invoked.
        Executor executor = getExecutor();
        if (executor != null) {
            executor.execute(runnable);
        }
    }

    @Override
    public Executor getExecutor() {
        Executor executor;
        try {
            // Order of choice: the executor given to setSync, then the inner mCameraP2P's own
            // executor, then the global UPThreadPoolManager instance when there is no inner
            // session or it has no executor.
            if (this.userExecutor != null) {
                L.i("ThingSmartCameraP2P", "userExecutor " + Thread.currentThread().getName());
                executor = this.userExecutor;
            } else {
                ICameraP2P cameraP2P = this.mCameraP2P;
                if (cameraP2P == null || cameraP2P.getExecutor() == null) {
                    L.e("ThingSmartCameraP2P", "execute use camera global thread " + this.mCameraP2P);
                    executor = UPThreadPoolManager.getInstance();
                } else {
                    L.i("ThingSmartCameraP2P", "execute " + Thread.currentThread().getName());
                    executor = this.mCameraP2P.getExecutor();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e("ThingSmartCameraP2P", "execute error " + e);
            executor = null;
        }
        return executor;
    }

    @Override
    public void innerConnect(@Nullable InnerConnectParams innerConnectParams, @Nullable OperationDelegateCallBack operationDelegateCallBack) {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doInnerConnect(innerConnectParams, operationDelegateCallBack));
        } else {
            super.innerConnect(innerConnectParams, operationDelegateCallBack);
        }
    }

    @Override
    public void isConnecting(OperationDelegateCallBack operationDelegateCallBack) {
        // Unlike the other overrides, this one needs a non-null callback on both paths, because
        // its answer is delivered only by calling that callback.
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doIsConnecting(operationDelegateCallBack));
            return;
        }
        // The base connection state is turned into a string by concatenation and delivered as the
        // data argument, after 0 and 0.
        operationDelegateCallBack.onSuccess(0, 0, super.isConnecting() + "");
    }

    // Uses the given executor and stops moving calls off the caller's thread.
    @Override
    public void setSync(Executor executor) {
        // Because isAsync turns false, later calls run on the caller's thread. The stored executor
        // is then used only by explicit execute or getExecutor calls.
        this.userExecutor = executor;
        this.isAsync = false;
    }

    /**
     * type and id go straight to the base class, and posting starts enabled.
     */
    public ThingSmartCameraP2P(int type, String id) {
        super(type, id);
    }

    /**
     * Each do* helper calls the base implementation directly, so a posted call never passes
     * through the thread check in its override again.
     */
    private void doConnect(String p2pId, OperationDelegateCallBack operationDelegateCallBack) {
        super.connect(p2pId, operationDelegateCallBack);
    }

    private void doConnectWithMode(String p2pId, int mode, OperationDelegateCallBack operationDelegateCallBack) {
        super.connect(p2pId, mode, operationDelegateCallBack);
    }

    /**
     * Public, unlike the other do* helpers, so callers can run the bean form of connect on the
     * base class directly, without the thread check.
     */
    public void doConnectWithBean(String p2pId, CameraInfoBean cameraInfoBean, OperationDelegateCallBack operationDelegateCallBack) {
        super.connect(p2pId, cameraInfoBean, operationDelegateCallBack);
    }

    private void doConnectWithDevId(String devId, OperationDelegateCallBack operationDelegateCallBack) {
        super.connectWithDevId(devId, operationDelegateCallBack);
    }

    private void doConnectWithFlag(String p2pId, boolean flag, OperationDelegateCallBack operationDelegateCallBack) {
        super.connect(p2pId, flag, operationDelegateCallBack);
    }

    private void doDestroyP2P() {
        super.destroyP2P();
    }

    private void doDisconnect(OperationDelegateCallBack operationDelegateCallBack) {
        super.disconnect(operationDelegateCallBack);
    }

    private void doDisconnectWithFlag(boolean flag, OperationDelegateCallBack operationDelegateCallBack) {
        super.disconnect(flag, operationDelegateCallBack);
    }

    private void doInnerConnect(InnerConnectParams innerConnectParams, OperationDelegateCallBack operationDelegateCallBack) {
        super.innerConnect(innerConnectParams, operationDelegateCallBack);
    }

    private void doIsConnecting(OperationDelegateCallBack operationDelegateCallBack) {
        operationDelegateCallBack.onSuccess(0, 0, super.isConnecting() + "");
    }

    @Override
    public void connect(String p2pId, OperationDelegateCallBack operationDelegateCallBack) {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doConnect(p2pId, operationDelegateCallBack));
        } else {
            super.connect(p2pId, operationDelegateCallBack);
        }
    }

    @Override
    public void disconnect(boolean flag, OperationDelegateCallBack operationDelegateCallBack) {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doDisconnectWithFlag(flag, operationDelegateCallBack));
        } else {
            super.disconnect(flag, operationDelegateCallBack);
        }
    }

    @Override
    public void connect(String p2pId, CameraInfoBean cameraInfoBean, OperationDelegateCallBack operationDelegateCallBack) {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doConnectWithBean(p2pId, cameraInfoBean, operationDelegateCallBack));
        } else {
            super.connect(p2pId, cameraInfoBean, operationDelegateCallBack);
        }
    }

    /**
     * The flag overload follows the same pattern, passing the flag through unchanged on both
     * paths.
     */
    @Override
    public void connect(String p2pId, boolean flag, OperationDelegateCallBack operationDelegateCallBack) {
        if (this.isAsync && isNotInAsyncThread()) {
            execute(() -> doConnectWithFlag(p2pId, flag, operationDelegateCallBack));
        } else {
            super.connect(p2pId, flag, operationDelegateCallBack);
        }
    }
}
