/*
 * Keeps a PASE session with a device under commissioning alive by reading its vendor and product
 * id on the main looper. startKeeper stores the device pointer, resets the counter and queues the
 * first message 10 s later. Each handled message reads the ids and queues the next message 7.5 s
 * later, whether the read succeeds or fails. stopKeeper, called directly or by the handler on its
 * third message, clears the pointer, removes queued messages and drops the handler. init creates a
 * new handler on the next start.
 */
package com.calverex.sdk.matter.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

public enum PaseConnectionKeeper {

    INSTANCE;
    private static final String TAG = "thing_matter  PaseConnectionKeeper";
    /**
     * Only messages with this what value trigger a read.
     */
    private static final int WHAT = 13;
    private Handler handler = null;
    /**
     * 0 means no device, and the handler skips the read while it is 0.
     */
    private long deviceBeingCommissionedPointer = 0L;
    private static final int READ_INTERVAL = 7500;
    private static final int READ_DELAY = 10000;
    private int count = 0;
    /**
     * thread safe
     */
    private volatile boolean isStart = false;


    /**
     * The enum constant is built once, so the first handler exists before any start.
     */
    PaseConnectionKeeper() {
        init();
    }

    private void init() {
        if (handler == null) {
            // The main looper runs every handleMessage, so count and the read calls stay on that
            // thread.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    count += 1;
                    // count is reset here and by startKeeper. The third message stops the keeper,
                    // so at most two reads happen per start, e.g. at 10 s and 7.5 s after the first
                    // read finishes.
                    if (count > 2) {
                        count = 0;
                        L.d(TAG, "Running times is more than 2, stop the handler");
                        stopKeeper();
                    } else if (msg.what == WHAT && deviceBeingCommissionedPointer != 0) {
                        L.d(TAG, "Read vid and pid, keep the PASE connection.");
                        MatterClustersOperate.readVendorAndProductId(ChipControllerManager.getInstance().getController(), deviceBeingCommissionedPointer, new IThingResultCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                // stopKeeper sets handler to null, so a read that finishes after a
                                // stop queues nothing and the loop ends.
                                if (handler != null) {
                                    handler.sendEmptyMessageDelayed(WHAT, READ_INTERVAL);
                                }
                            }

                            @Override
                            public void onError(String code, String error) {
                                if (handler != null) {
                                    handler.sendEmptyMessageDelayed(WHAT, READ_INTERVAL);
                                }

                            }
                        });
                    } else {
                        L.d(TAG, "the handler was stop, do nothing.");
                    }
                }
            };
        }
    }

    /**
     * 延迟10s 后开始每 7.5S 执行一次 读取 VID PID Cluster 的封包动作
     */
    public synchronized void startKeeper(long deviceBeingCommissionedPointer) {
        isStart = true;
        // init is needed because an earlier stopKeeper left handler null.
        init();
        L.d(TAG, "startKeeper() called.");
        this.deviceBeingCommissionedPointer = deviceBeingCommissionedPointer;
        count = 0;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(WHAT, READ_DELAY);
        }
    }

    public synchronized void stopKeeper() {
        // The pointer is cleared even when the keeper is not running.
        deviceBeingCommissionedPointer = 0L;
        if (isStart) {
            isStart = false;
            L.d(TAG, "stopKeeper() called.");
            if (handler != null) {
                // Queued messages are removed before the reference is dropped, so a pending read
                // cannot fire after the stop.
                handler.removeMessages(WHAT);
                handler = null;
            }
        } else {
            L.d(TAG, "stopKeeper not start, no need to stop.");
        }
    }
}
