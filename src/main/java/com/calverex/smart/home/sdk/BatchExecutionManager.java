/*
 * Sends every command of a batch at once, each through a new ThingSmartDevice for its devId,
 * without waiting for the previous one. On error, a command is resent recursively with one retry
 * fewer. For example, a retryCount of 2 allows at most three sends of that command. The caller
 * gets no result back.
 */
package com.calverex.smart.home.sdk;

import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.BatchExecutionDps;

import java.util.List;

/** Sends a batch of dp commands, each to its device, sending a failed one again up to retryCount times. */
public class BatchExecutionManager {
    public void startBatchExecution(List<BatchExecutionDps> batch, int retryCount) {
        for (BatchExecutionDps command : batch) {
            send(command, retryCount);
        }
    }

    private void send(BatchExecutionDps command, int retriesLeft) {
        new ThingSmartDevice(command.devId).publishDps(command.dps, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                if (retriesLeft > 0) {
                    send(command, retriesLeft - 1);
                }
            }

            @Override
            public void onSuccess() {
            }
        });
    }
}
