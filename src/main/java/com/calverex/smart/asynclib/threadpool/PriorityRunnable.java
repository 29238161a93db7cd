/*
 * Wraps a Runnable with a priority and, by extending TaskTracker, carries its own start and finish
 * fields.
 */
package com.calverex.smart.asynclib.threadpool;

import com.calverex.smart.asynclib.schedulers.io.TaskTracker;

/** A pool task: it takes the priority of the task it wraps, or the default for a plain Runnable. */
public class PriorityRunnable extends TaskTracker implements Runnable, ITaskPriority {
    public static final int DEFAULT_PRIORITY = 5;
    private final Runnable runnable;

    public PriorityRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public int priority() {
        // Unlike PriorityFutureTask, this asks the wrapped task again on every call, so it follows
        // that task's current value.
        return runnable instanceof ITaskPriority ? ((ITaskPriority) runnable).priority() : DEFAULT_PRIORITY;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
