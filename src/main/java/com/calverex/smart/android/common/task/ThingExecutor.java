/*
 * Holds three fixed pools, each a ThreadPoolMonitor.ThreadPoolExecutorMonitor, and wraps every
 * task in a ThingRunable tagged with its pool's type before submitting it. The tag therefore
 * travels with the task into the pool. Each pool handles overload in its own way: single queues
 * without bound, discardOldest drops queued work, and callerRuns pushes the work back onto the
 * submitting thread.
 */
package com.calverex.smart.android.common.task;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The SDK's shared executors; each logs its slow or long-waiting tasks through ThreadPoolMonitor. */
public class ThingExecutor {
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_DISCARD_OLDEST = 2;
    public static final int TYPE_CALLER_RUNS = 3;

    /**
     * Sizes the pools: on an 8-core device, discardOldest has 9 threads and callerRuns up to 16.
     */
    private static final int CPU = Runtime.getRuntime().availableProcessors();
    private static final ThingExecutor INSTANCE = new ThingExecutor();

    /**
     * Has an unbounded queue, so it never rejects; tasks wait behind the one that is running.
     */
    private final ThreadPoolExecutor single = new ThreadPoolMonitor.ThreadPoolExecutorMonitor("ThingSingle",
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /** A full queue drops its oldest task to make room. */
    private final ThreadPoolExecutor discardOldest = new ThreadPoolMonitor.ThreadPoolExecutorMonitor("ThingDiscardOldest",
            CPU + 1, CPU + 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), new ThreadPoolExecutor.DiscardOldestPolicy());
    /** With every thread busy, the caller runs the task itself. */
    private final ThreadPoolExecutor callerRuns = new ThreadPoolMonitor.ThreadPoolExecutorMonitor("ThingCallerRuns",
            0, CPU * 2, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());

    public static ThingExecutor getInstance() {
        return INSTANCE;
    }

    /** Runs the tasks one at a time, in order. */
    public void executeSingleThread(Runnable task) {
        single.execute(new ThingRunable(TYPE_SINGLE, task));
    }

    public void excutorDiscardOldestPolicy(Runnable task) {
        // On 8 cores, with 9 threads busy and 128 tasks queued, a new task pushes out the oldest
        // queued one, which then never runs.
        discardOldest.execute(new ThingRunable(TYPE_DISCARD_OLDEST, task));
    }

    public void excutorCallerRunsPolicy(Runnable task) {
        // A SynchronousQueue holds nothing, so once 2×CPU threads are busy, the next task runs on
        // the calling thread and blocks it until done.
        callerRuns.execute(new ThingRunable(TYPE_CALLER_RUNS, task));
    }

    /** A task tagged with the kind of executor it was given to. */
    public static class ThingRunable implements Runnable {
        private final int type;
        private final Runnable runnable;

        public ThingRunable(int type, Runnable runnable) {
            this.type = type;
            this.runnable = runnable;
        }

        public int getType() {
            return type;
        }

        public Runnable getRunnable() {
            return runnable;
        }

        @Override
        public void run() {
            // Only delegates, so the tag changes nothing about how the task runs.
            runnable.run();
        }
    }
}
