/*
 * Times tasks handed to two executor subclasses and reports any task that waited in the queue or
 * ran for 200 ms or more. The overridden submission methods wrap each Runnable in a
 * MonitorRunnable and each Callable in a MonitorCallable, and each wrapper records its creation
 * time. When the wrapper runs, it times the inner task and passes the timestamps to
 * getMonitorMessage. That method reads the pool's tag and live queue through IExecutorMonitor. A
 * ThingExecutor.ThingRunable stays the outer layer, with the monitor placed around its inner
 * runnable.
 */
package com.calverex.smart.android.common.task;

import com.calverex.smart.android.common.utils.L;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolMonitor {
    private final static String TAG = "ThreadPoolMonitor";

    /**
     * Lets the timing wrappers and getMonitorMessage read a pool's tag and work queue without
     * knowing which executor subclass produced them.
     */
    public interface IExecutorMonitor {
        String getTag();
        BlockingQueue<Runnable> getWorkQueue();
    }

    public static class ThreadPoolExecutorMonitor extends ThreadPoolExecutor implements IExecutorMonitor {

        private String tag;
        /**
         * The same queue object passed to the superclass constructor, kept here so getWorkQueue
         * can expose it, since ThreadPoolExecutor's own field is private.
         */
        private final BlockingQueue<Runnable> myWorkQueue;

        public ThreadPoolExecutorMonitor(String tag, int corePoolSize,
                                         int maximumPoolSize,
                                         long keepAliveTime,
                                         TimeUnit unit,
                                         BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
            this.myWorkQueue = workQueue;
            this.tag = tag;
        }

        public ThreadPoolExecutorMonitor(String tag, int corePoolSize,
                                      int maximumPoolSize,
                                      long keepAliveTime,
                                      TimeUnit unit,
                                      BlockingQueue<Runnable> workQueue,
                                      ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
            this.myWorkQueue = workQueue;
            this.tag = tag;
        }

        public ThreadPoolExecutorMonitor(String tag, int corePoolSize,
                                         int maximumPoolSize,
                                         long keepAliveTime,
                                         TimeUnit unit,
                                         BlockingQueue<Runnable> workQueue,
                                         RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
            this.myWorkQueue = workQueue;
            this.tag = tag;
        }

        public ThreadPoolExecutorMonitor(String tag, int corePoolSize,
                                         int maximumPoolSize,
                                         long keepAliveTime,
                                         TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                         ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
            this.myWorkQueue = workQueue;
            this.tag = tag;
        }

        @Override
        public void execute(Runnable command) {
            Runnable newCommand;
            // A ThingRunable is rebuilt with the same getType() value around a MonitorRunnable of
            // its inner runnable. The command therefore keeps its ThingRunable type and type value
            // while the timing covers only the inner work. Any other command is wrapped directly.
            if (command instanceof ThingExecutor.ThingRunable) {
                ThingExecutor.ThingRunable thingRunable = (ThingExecutor.ThingRunable) command;
                Runnable tmpRun = thingRunable.getRunnable();
                MonitorRunnable monitorRunnable = new MonitorRunnable(tmpRun, this);
                newCommand = new ThingExecutor.ThingRunable(thingRunable.getType(), monitorRunnable);
            } else {
                newCommand = new MonitorRunnable(command, this);
            }
            super.execute(newCommand);
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            // The MonitorCallable takes its creation time here, so the pending time it later
            // reports includes the time spent queued.
            return super.submit(new MonitorCallable<T>(task, this));
        }

        @Override
        public Future<?> submit(Runnable task) {
            Runnable newTask;
            // Same ThingRunable handling as in execute, so the type value survives on the
            // submitted task.
            if (task instanceof ThingExecutor.ThingRunable) {
                ThingExecutor.ThingRunable thingRunable = (ThingExecutor.ThingRunable) task;
                Runnable tmpRun = thingRunable.getRunnable();
                MonitorRunnable monitorRunnable = new MonitorRunnable(tmpRun, this);
                newTask = new ThingExecutor.ThingRunable(thingRunable.getType(), monitorRunnable);
            } else {
                newTask = new MonitorRunnable(task, this);
            }
            return super.submit(newTask);
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            Runnable newTask;
            if (task instanceof ThingExecutor.ThingRunable) {
                ThingExecutor.ThingRunable thingRunable = (ThingExecutor.ThingRunable) task;
                Runnable tmpRun = thingRunable.getRunnable();
                MonitorRunnable monitorRunnable = new MonitorRunnable(tmpRun, this);
                newTask = new ThingExecutor.ThingRunable(thingRunable.getType(), monitorRunnable);
            } else {
                newTask = new MonitorRunnable(task, this);
            }
            return super.submit(newTask, result);
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public BlockingQueue<Runnable> getWorkQueue() {
            return myWorkQueue;
        }
    }

    public static class ScheduledThreadPoolExecutorMonitor extends ScheduledThreadPoolExecutor implements IExecutorMonitor {

        private String tag;
        /**
         * Filled by initWorkQueue, because ScheduledThreadPoolExecutor builds its own queue
         * internally and its constructors take none.
         */
        private BlockingQueue<Runnable> myWorkQueue;

        public ScheduledThreadPoolExecutorMonitor(String tag, int corePoolSize) {
            super(corePoolSize);
            // Called after super() has returned, so the superclass has already created the queue
            // that initWorkQueue reads.
            initWorkQueue();
            this.tag = tag;
        }

        public ScheduledThreadPoolExecutorMonitor(String tag, int corePoolSize, ThreadFactory threadFactory) {
            super(corePoolSize, threadFactory);
            initWorkQueue();
            this.tag = tag;
        }

        public ScheduledThreadPoolExecutorMonitor(String tag, int corePoolSize, RejectedExecutionHandler handler) {
            super(corePoolSize, handler);
            initWorkQueue();
            this.tag = tag;
        }

        public ScheduledThreadPoolExecutorMonitor(String tag, int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, threadFactory, handler);
            initWorkQueue();
            this.tag = tag;
        }

        // Reads the private work queue of ThreadPoolExecutor via reflection
        private void initWorkQueue() {
            try {
                // Two getSuperclass() steps from getClass() reach ThreadPoolExecutor, which
                // declares the private workQueue field, only while the runtime class is exactly
                // ScheduledThreadPoolExecutorMonitor. A further subclass shifts the chain, and the
                // field lookup then fails.
                Field field = this.getClass().getSuperclass().getSuperclass().getDeclaredField("workQueue");
                field.setAccessible(true);
                myWorkQueue = (BlockingQueue<Runnable>) field.get(this);
            } catch (Exception e) {
                // Any failure, such as NoSuchFieldException or a refused access check, is only
                // printed, and myWorkQueue stays null.
                e.printStackTrace();
            }
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public BlockingQueue<Runnable> getWorkQueue() {
            return myWorkQueue;
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return super.schedule(new MonitorRunnable(command, this), delay, unit);
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            return super.schedule(new MonitorCallable<V>(callable, this), delay, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            // One wrapper is created for all repeated runs, so each run's pending time is measured
            // from this call, not from the start of its period. For example, with no initial delay
            // and a 1000 ms period, the second run reports about 1000 ms pending.
            return super.scheduleAtFixedRate(new MonitorRunnable(command, this), initialDelay, period, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            // The single creation time described for scheduleAtFixedRate applies here too, so
            // every repeated run measures its wait from this call.
            return super.scheduleWithFixedDelay(new MonitorRunnable(command, this), initialDelay, delay, unit);
        }
    }

    public static class MonitorRunnable implements Runnable {

        private final IExecutorMonitor executor;
        private final Runnable innerRun;
        /**
         * Taken in the constructor, so at submission, which makes start time minus this value the
         * time spent waiting in the queue.
         */
        private final long timeRunnableCreated;

        /**
         * Private, so only code inside ThreadPoolMonitor, in practice the executor overrides,
         * creates these wrappers.
         */
        private MonitorRunnable(Runnable run, IExecutorMonitor executor) {
            this.executor = executor;
            timeRunnableCreated = System.currentTimeMillis();
            innerRun = run;
        }

        public static Runnable getInnerRunnable(MonitorRunnable monitorRunable) {
            return monitorRunable.innerRun;
        }

        @Override
        public void run() {
            // A null inner runnable makes run do nothing. If innerRun throws, the exception leaves
            // before the finish time is read, so nothing is reported for that task.
            if (null != innerRun) {
                long timeStartRunning = System.currentTimeMillis();
                innerRun.run();
                long timeFinishRunning = System.currentTimeMillis();
                String message = formatMonitorMessage(innerRun, timeRunnableCreated, timeStartRunning, timeFinishRunning, executor);
                // message is null when both the wait and the run stayed under 200 ms, and
                // otherwise it is handed to L.e.
                if (message != null) {
                    L.e(TAG, message);
                }
            }
        }
    }

    public static class MonitorCallable<V> implements Callable<V> {
        private final IExecutorMonitor executor;
        private final Callable<V> innerRun;
        private final long timeRunnableCreated;

        private MonitorCallable(Callable<V> run, IExecutorMonitor executor) {
            this.executor = executor;
            timeRunnableCreated = System.currentTimeMillis();
            innerRun = run;
        }

        public static Callable getInnerCallable(MonitorCallable monitorCallable) {
            return monitorCallable.innerRun;
        }

        @Override
        public V call() throws Exception {
            // The start time is taken before the null check. A null innerRun returns null without
            // any report, and an exception from innerRun propagates past the report, as it does in
            // MonitorRunnable.
            long timeStartRunning = System.currentTimeMillis();
            V v = null;
            if (null != innerRun) {
                v = innerRun.call();
                long timeFinishRunning = System.currentTimeMillis();
                String message = formatMonitorMessage(innerRun, timeRunnableCreated, timeStartRunning, timeFinishRunning, executor);
                if (message != null) {
                    // Unlike MonitorRunnable, this wrapper hands its message to L.i.
                    L.i(TAG, message);
                }
            }
            return v;
        }
    }

    /**
     * Public pass-through that lets code outside this class build the same report from its own
     * timestamps and executor.
     */
    public static String formatMonitorMessage(Object task, long timeRunnableCreated, long timeStartRunning, long timeFinishRunning, IExecutorMonitor executor) {
        return getMonitorMessage(task, timeRunnableCreated, timeStartRunning, timeFinishRunning, executor);
    }

    // Returns null unless the task waited or ran for at least 200 ms
    private static String getMonitorMessage(Object task, long timeRunnableCreated, long timeStartRunning, long timeFinishRunning, IExecutorMonitor executor) {
        // Example: created at 1000, started at 1150 and finished at 1300 gives 150 ms pending and
        // 150 ms executing, so null is returned. A start at 1250 instead gives 250 ms pending and
        // produces a report.
        long pendingTime = timeStartRunning - timeRunnableCreated;
        long executingTime = timeFinishRunning - timeStartRunning;
        if (pendingTime < 200 && executingTime < 200) {
            return null;
        }

        StringBuilder workQueueClassName = new StringBuilder();
        // Records the class name of each non-null object now in the queue, each followed by a
        // comma, for example "A,B,". The names are those of the queued objects as stored, not
        // unwrapped. The for-each needs getWorkQueue to return a non-null queue.
        BlockingQueue<Runnable> queue = executor.getWorkQueue();
        for (Runnable runnable : queue) {
            if (runnable != null) {
                workQueueClassName.append(runnable.getClass().getName()).append(",");
            }
        }

        // Unwrap nested wrappers down to the original task
        while (task instanceof ThingExecutor.ThingRunable || task instanceof MonitorRunnable || task instanceof MonitorCallable) {
            // Removes one layer per pass in any nesting order. For example, a ThingRunable around
            // a MonitorRunnable around a user Runnable ends at the user Runnable, whose class name
            // and hashCode then identify the task.
            if (task instanceof ThingExecutor.ThingRunable) {
                task = ((ThingExecutor.ThingRunable) task).getRunnable();
            } else if (task instanceof MonitorRunnable) {
                task = MonitorRunnable.getInnerRunnable((MonitorRunnable) task);
            } else {
                task = MonitorCallable.getInnerCallable((MonitorCallable) task);
            }
        }
        String taskDetail = task.getClass().getName() + "@" + task.hashCode();

        String taskFinishTimeStr = " was created at " + timeRunnableCreated + ",started at " + timeStartRunning + ",ended at " + timeFinishRunning + ".";
        // Dividing by 1.0f makes the division floating point, so 250 ms prints as 0.25 seconds
        // instead of 0.
        String taskExecutingTimeStr = "The task waited for " + (pendingTime / 1.0f / 1000) + " seconds, executed for " + (executingTime / 1.0f / 1000) + " seconds .";
        String executorInfoStr = "The executor is " + executor.toString() + ",workQueue is [" + workQueueClassName.toString() + "]";
        // The parts are joined without added separators, giving text shaped like "@tag Task
        // Cls@123 was created at …,started at …,ended at ….The task waited for …".
        return "@" + executor.getTag() + " Task " + taskDetail + taskFinishTimeStr + taskExecutingTimeStr + executorInfoStr + ".";
    }
}
