/*
 * Lets a task, or its wrapper, report its priority as one int.
 */
package com.calverex.smart.asynclib.threadpool;

/** Lower values run first. */
public interface ITaskPriority {
    int priority();
}
