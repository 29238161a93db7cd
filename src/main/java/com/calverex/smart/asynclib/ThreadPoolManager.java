/*
 * Supplies the fixed ratios used to grow a priority pool's core size, and writes the log lines for
 * that growth, for a blocked pool and for slow tasks. The ratios are constants and the log methods
 * keep no state, so the one shared sInstance serves every pool. Each log line reads the pool's
 * name, core size and task count at the moment it is called.
 */
package com.calverex.smart.asynclib;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.asynclib.schedulers.ITaskTracker;
import com.calverex.smart.asynclib.threadpool.PriorityThreadPool;

/** The growth ratios of the priority pools, and the log of their growth and of slow tasks. */
public class ThreadPoolManager {
    private static final String TAG = "ThreadPoolManager";
    /** A task that runs this long or longer is logged. */
    private static final long SLOW_TASK_MS = 1000;
    public static final ThreadPoolManager sInstance = new ThreadPoolManager();

    /** Pending tasks past the raised core size, by which a pool counts as blocked. */
    public static int getParallelOverLimitSize() {
        return 8;
    }

    /** The overrun, as a share of the original core size, that raises the core size. */
    public static float getParallelOverThreshold() {
        return 1.0f;
    }

    /** How much the core size grows, as a share of the original. */
    public static float getExtendParallelCPT() {
        return 0.5f;
    }

    public void extendCoreThreadLog(PriorityThreadPool pool) {
        L.i(TAG, pool.getWorkPoolName() + " core size raised to " + pool.getCorePoolSize() + ", tasks: " + pool.countAllTasks());
    }

    public void threadPoolBlockLog(PriorityThreadPool pool) {
        L.w(TAG, pool.getWorkPoolName() + " blocked at core size " + pool.getCorePoolSize() + ", tasks: " + pool.countAllTasks());
    }

    public void resetCoreThreadLog(PriorityThreadPool pool) {
        L.i(TAG, pool.getWorkPoolName() + " load back under the original core size, tasks: " + pool.countAllTasks());
    }

    public void measureTask(ITaskTracker task, String poolName) {
        // The tracker's times are taken as milliseconds. A task that starts at 200 and finishes at
        // 1200 costs 1000 and is logged; one that finishes at 1199 is not.
        long cost = task.getFinishTime() - task.getStartTime();
        if (cost >= SLOW_TASK_MS) {
            L.w(TAG, poolName + " task ran " + cost + " ms");
        }
    }
}
