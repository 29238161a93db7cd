/*
 * Holds one process-wide single-thread executor, so tasks submitted to it run strictly one after
 * another in submission order.
 */
package com.calverex.smart.camera.utils.chaos.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The camera SDK's thread: camera calls queued on it run one at a time, in order. Its name starts
 * with "ipcsdk-", by which the P2P façade knows it.
 */
public final class UPThreadPoolManager {
    private static final Executor INSTANCE = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ipcsdk-camera");
        // A daemon thread, so a pending or idle camera task never keeps the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private UPThreadPoolManager() {
    }

    public static Executor getInstance() {
        return INSTANCE;
    }
}
