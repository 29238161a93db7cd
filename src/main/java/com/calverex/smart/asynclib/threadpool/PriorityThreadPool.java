/*
 * Runs tasks on a pool whose queue orders them by priority, and whose core size grows under
 * backlog and goes back when the backlog clears. execute wraps each command through
 * newTaskFor(Runnable), which increments taskCount and may raise the core size. afterExecute
 * decrements the count, records the task's finish time and may restore the original size.
 * beforeExecute and afterExecute bracket each task in runningTasks, so queued and running tasks
 * can be listed together. Each constructed pool is registered in a static weak map so the active
 * pools can be inspected.
 */
package com.calverex.smart.asynclib.threadpool;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.asynclib.ThreadPoolManager;
import com.calverex.smart.asynclib.schedulers.CustomThreadFactory;
import com.calverex.smart.asynclib.schedulers.ITaskTracker;
import com.calverex.smart.asynclib.schedulers.io.TaskTracker;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool whose queue orders tasks by ITaskPriority and whose core size is raised, by a
 * configured ratio, when pending tasks outnumber the original core size, and set back when the load
 * drops. Tasks are counted from wrapping until afterExecute.
 */
public class PriorityThreadPool extends ThreadPoolExecutor {
    private static final String TAG = "PriorityComputationThread";
    /**
     * Shared value for every entry in pools, which serves only as a set of keys.
     */
    private static final Object PRESENT = new Object();

    /**
     * Set once pending tasks exceed the raised size by the over-limit amount; while it is set,
     * extendCoreThreadIfNeeded returns at once, and only resetCoreThreadIfNeeded clears it.
     */
    private final AtomicBoolean flushBlock = new AtomicBoolean(false);

    /**
     * Tasks wrapped by execute and not yet through afterExecute, that is, queued plus running.
     */
    private final AtomicInteger taskCount = new AtomicInteger(0);

    /**
     * Tasks between beforeExecute and afterExecute, held as keys; the values are not read.
     */
    private final ConcurrentHashMap<Runnable, Object> runningTasks = new ConcurrentHashMap<>();

    private final String name;

    /**
     * Core size passed to the constructor, and the size that is restored once the load drops.
     */
    private final int originRestrictWorkerSize;

    /**
     * Current target core size; a compare-and-set from the original value lets only one caller
     * raise it, and one from the value seen lets only one caller reset it.
     */
    private final AtomicInteger restrictWorkerSize;

    /**
     * Weak keys let a pool that is no longer referenced elsewhere drop out; WeakHashMap is not
     * thread-safe, so every access holds the class lock.
     */
    private final static WeakHashMap<PriorityThreadPool, Object> pools = new WeakHashMap<>();

    /**
     * Counts the task before it is queued, so the growth check already includes it, then wraps it
     * so beforeExecute and afterExecute can time it.
     */
    public Runnable newTaskFor(Runnable runnable) {
        taskCount.incrementAndGet();
        extendCoreThreadIfNeeded();
        return new PriorityRunnable(runnable);
    }

    @Override
    public <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // Counted when execute wraps it.
        return new PriorityFutureTask<>(runnable, value);
    }

    @Override
    public <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // Counted when execute wraps it.
        return new PriorityFutureTask<>(callable);
    }

    public PriorityThreadPool(int corePoolSize, String workPoolName) {
        // Core size equals maximum size and the queue is unbounded, so the executor never adds
        // threads for backlog by itself; growth happens only through setCorePoolSize. Core threads
        // may time out after 60 idle seconds, and the rejection handler only logs.
        super(corePoolSize, corePoolSize, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(11, new CustomComparator()),
                new CustomThreadFactory(TAG, Thread.MAX_PRIORITY),
                new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                L.e(TAG, "priority thread pool happened reject execution!!");
            }
        });
        this.name = workPoolName;
        originRestrictWorkerSize = corePoolSize;
        restrictWorkerSize = new AtomicInteger(originRestrictWorkerSize);
        allowCoreThreadTimeOut(true);
        register(this);
    }

    private void extendCoreThreadIfNeeded() {
        if (flushBlock.get()) {
            return;
        }
        int count = taskCount.get();
        int corePoolSize = getCorePoolSize();
        // If the core size is already raised, only the overrun flag may be set. Otherwise growth
        // happens once the overrun ratio reaches the threshold. Example: original 4, count 8 gives
        // ratio = (8-4)/4 = 1.0; with an extend ratio of 0.5, newCore = (int)(4*1.5+0.5) = 6.
        if (count > corePoolSize) {
            if (corePoolSize > originRestrictWorkerSize) {
                if (corePoolSize >= restrictWorkerSize.get() && !flushBlock.get()) {
                    // Example: a raised size of 6 and an over-limit size of 10 set the flag at 16
                    // pending tasks; the compare-and-set makes the block log once per setting.
                    int limitMinCount = restrictWorkerSize.get() + ThreadPoolManager.getParallelOverLimitSize();
                    if (count >= limitMinCount && flushBlock.compareAndSet(false, true)) {
                        ThreadPoolManager.sInstance.threadPoolBlockLog(this);
                    }
                }
            } else {
                float ratio = (float) (count - originRestrictWorkerSize) / originRestrictWorkerSize;
                if (ratio >= ThreadPoolManager.getParallelOverThreshold()) {
                    int newCore = (int) (originRestrictWorkerSize * (1 + ThreadPoolManager.getExtendParallelCPT()) + 0.5f);
                    // Fails if another caller already raised the size, so the core size is set and
                    // logged only once.
                    if (restrictWorkerSize.compareAndSet(originRestrictWorkerSize, newCore)) {
                        // The JVM refuses a core size above the maximum, which starts equal to it.
                        setMaximumPoolSize(Math.max(newCore, getMaximumPoolSize()));
                        setCorePoolSize(newCore);
                        ThreadPoolManager.sInstance.extendCoreThreadLog(PriorityThreadPool.this);
                    }
                }
            }
        }
    }

    private static void register(PriorityThreadPool pool) {
        synchronized (PriorityThreadPool.class) {
            pools.put(pool, PRESENT);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate over it while pools are added or
     * collected.
     */
    public static Set<PriorityThreadPool> getAllActivePool() {
        synchronized (PriorityThreadPool.class) {
            return new HashSet<>(pools.keySet());
        }
    }

    /**
     * Resets when the overrun flag is set, or when the core is raised and pending tasks fall below
     * the original size, provided the idle ratio reaches the threshold. Example: original 4 with 1
     * pending gives (4-1)/1 = 3.0, and 0 pending counts as 1.0. The maximum size keeps its raised
     * value.
     */
    private void resetCoreThreadIfNeeded() {
        int currentCore = restrictWorkerSize.get();
        int currentCount = taskCount.get();
        if (flushBlock.get() || (currentCore > originRestrictWorkerSize && currentCount < originRestrictWorkerSize)) {
            float ratio = currentCount == 0 ? 1 : (float) (originRestrictWorkerSize - currentCount) / currentCount;
            if (ratio >= ThreadPoolManager.getParallelOverThreshold() && restrictWorkerSize.compareAndSet(currentCore, originRestrictWorkerSize)) {
                setCorePoolSize(originRestrictWorkerSize);
                flushBlock.set(false);
                ThreadPoolManager.sInstance.resetCoreThreadLog(PriorityThreadPool.this);
            }
        }
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        // Decremented first, so the reset check at the end sees the count without this task.
        taskCount.decrementAndGet();
        runningTasks.remove(r);
        super.afterExecute(r, t);

        TaskTracker tracker = null;
        // Stamps the finish time on the task's tracker, then reports the task with the pool name.
        if (r instanceof PriorityRunnable) {
            tracker = (PriorityRunnable) r;
            tracker.finishTime = System.currentTimeMillis();
            ThreadPoolManager.sInstance.measureTask((ITaskTracker) r, name);
        } else if (r instanceof PriorityFutureTask) {
            tracker = ((PriorityFutureTask) r).tracker;
            tracker.finishTime = System.currentTimeMillis();
            ThreadPoolManager.sInstance.measureTask((ITaskTracker) r, name);
        }
        resetCoreThreadIfNeeded();

    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Keyed by the same object that afterExecute removes, so each entry lasts exactly as long
        // as the run.
        runningTasks.put(r, PriorityThreadPool.this);
        if (r instanceof PriorityRunnable) {
            ((PriorityRunnable) r).startTime = System.currentTimeMillis();
        } else if (r instanceof PriorityFutureTask) {
            ((PriorityFutureTask<?>) r).tracker.startTime = System.currentTimeMillis();
        }
    }

    public int countAllTasks() {
        return taskCount.get();
    }

    @Override
    public void execute(Runnable command) {
        super.execute(newTaskFor(command));
    }

    public Set<Runnable> getRunningTasks() {
        // Merges a snapshot of the queue with the running tasks; as a set, a task seen in both
        // appears once.
        Set<Runnable> tasks = new HashSet<>(getQueue());
        tasks.addAll(runningTasks.keySet());
        return tasks;
    }

    public String getWorkPoolName() {
        return name;
    }

    /**
     * Orders by ascending priority value, so the lowest value leaves the queue first; if either
     * task is not an ITaskPriority the two compare equal, and their order is unspecified.
     */
    public static class CustomComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            if (o1 instanceof ITaskPriority && o2 instanceof ITaskPriority) {
                return ((ITaskPriority) o1).priority() - ((ITaskPriority) o2).priority();
            }
            return 0;
        }

        private CustomComparator() {
        }
    }
}
