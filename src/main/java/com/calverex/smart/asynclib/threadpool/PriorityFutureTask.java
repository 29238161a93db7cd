/*
 * Wraps a Runnable or Callable as a FutureTask that carries a priority and a timing record.
 */
package com.calverex.smart.asynclib.threadpool;

import com.calverex.smart.asynclib.schedulers.ITaskTracker;
import com.calverex.smart.asynclib.schedulers.io.TaskTracker;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** A submitted task: it takes the priority of the Runnable or Callable it runs. */
public class PriorityFutureTask<T> extends FutureTask<T> implements ITaskTracker, ITaskPriority {
    /**
     * Whoever runs the task writes its start and finish times here, and getStartTime and
     * getFinishTime read them back.
     */
    public final TaskTracker tracker = new TaskTracker();
    private final int priority;

    public PriorityFutureTask(Runnable runnable, T value) {
        super(runnable, value);
        // The priority is read once, here: a wrapped ITaskPriority gives its own value and
        // anything else gets DEFAULT_PRIORITY, 5. Later changes to the wrapped task's priority are
        // not seen.
        priority = runnable instanceof ITaskPriority ? ((ITaskPriority) runnable).priority() : PriorityRunnable.DEFAULT_PRIORITY;
    }

    public PriorityFutureTask(Callable<T> callable) {
        super(callable);
        priority = callable instanceof ITaskPriority ? ((ITaskPriority) callable).priority() : PriorityRunnable.DEFAULT_PRIORITY;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public long getStartTime() {
        return tracker.startTime;
    }

    @Override
    public long getFinishTime() {
        return tracker.finishTime;
    }
}
