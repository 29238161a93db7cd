/*
 * Hands out an Executor that passes each task to ThingExecutor's excutorCallerRunsPolicy. Each
 * getExecutor call makes a new Executor, bound to the ThingExecutor instance current at that call.
 */
package com.calverex.sdk.home;

import com.calverex.smart.android.common.task.ThingExecutor;

import java.util.concurrent.Executor;

/** Where the home requests that run side by side are run: the SDK's caller-runs pool. */
public class ExecutorProvider {
    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    public static ExecutorProvider getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return ThingExecutor.getInstance()::excutorCallerRunsPolicy;
    }
}
