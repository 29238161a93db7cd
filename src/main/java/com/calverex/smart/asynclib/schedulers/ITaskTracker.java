/*
 * Exposes a task's start and finish times, which measureTask subtracts.
 */
package com.calverex.smart.asynclib.schedulers;

/** A task whose start and finish times a pool records. */
public interface ITaskTracker {
    long getStartTime();

    long getFinishTime();
}
