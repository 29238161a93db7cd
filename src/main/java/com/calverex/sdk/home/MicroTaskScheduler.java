/*
 * Collects Runnables in a bounded queue, then runs them all at once on a thread pool and blocks
 * the caller until each has finished. submit wraps each task in a MicroTask. start counts the
 * queue, builds a CountDownLatch of that size, attaches it to every task, dispatches them, and
 * waits. Tasks submitted while a run is in progress are dropped. release shuts the pool down and
 * nulls the queue and executor.
 */
package com.calverex.sdk.home;

import com.calverex.smart.android.common.utils.L;

import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MicroTaskScheduler {
    public static final String TAG = "MicroTaskScheduler";
    public CountDownLatch finishLatch;
    public String name;
    public boolean started;
    public ExecutorService executor = null;
    public Queue<MicroTask> taskQueue = null;
    public int queueCapacity = 64;

    public MicroTaskScheduler(String name) {
        this.started = false;
        this.name = name;
        this.started = false;
        this.taskQueue = new LinkedBlockingQueue<>(this.queueCapacity);
        // With zero core threads, no size limit and a SynchronousQueue, each execute hands the
        // task to an idle thread or creates a new one. Queued tasks therefore run in parallel, and
        // idle threads end after 60 seconds.
        this.executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), createThreadFactory(TAG, false));
    }

    public MicroTaskScheduler() {
        this("");
    }

    public MicroTaskScheduler submit(Runnable task) {
        // While started is true the task is silently ignored. When the queue is full, offer
        // returns false and the task is dropped with an error log.
        if (!this.started && !this.taskQueue.offer(new MicroTask(task))) {
            L.e(TAG, this.name + "  PoolTaskQueue is full");
        }
        return this;
    }

    public static ThreadFactory createThreadFactory(final String nameTag, final boolean daemonTag) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, nameTag);
                thread.setDaemon(daemonTag);
                return thread;
            }
        };
    }

    public synchronized void start() {
        if (this.started) {
            L.d(TAG, this.name + "isStarted return");
            return;
        }
        Queue<MicroTask> queue = this.taskQueue;
        if (queue != null && this.executor != null) {
            this.started = true;
            // The latch count equals the tasks about to be polled. For example, with 3 queued,
            // await returns after the third MicroTask counts down in its finally block, even if a
            // task throws.
            int taskSize = queue.size();
            L.d(TAG, this.name + "start task size :" + taskSize);
            if (this.finishLatch == null) {
                this.finishLatch = new CountDownLatch(taskSize);
            }
            while (!this.taskQueue.isEmpty()) {
                MicroTask task = this.taskQueue.poll();
                task.setLatch(this.finishLatch);
                this.executor.execute(task);
            }
            try {
                // If the caller is already interrupted, start returns without waiting while the
                // tasks keep running.
                if (!Thread.currentThread().isInterrupted()) {
                    this.finishLatch.await();
                }
                L.d(TAG, this.name + "finish");
            } catch (Exception e) {
                L.e(TAG, this.name + "finish err:" + e.getMessage());
                // Restores the interrupt flag that await cleared, so callers can still see it.
                Thread.currentThread().interrupt();
            }
            // The next run counts its own tasks.
            this.finishLatch = null;
            this.started = false;
        }
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
        // Replaces the queue with an empty one, dropping any tasks already submitted.
        this.taskQueue = new LinkedBlockingQueue<>(queueCapacity);
    }

    public synchronized void setExecutor(ExecutorService executor) {
        // Once release has nulled the executor, a new one is never installed.
        if (this.executor == null) {
            return;
        }
        this.executor = executor;
    }

    public void release() {
        this.taskQueue.clear();
        this.finishLatch = null;
        this.executor.shutdown();
        this.executor = null;
        this.taskQueue = null;
        this.started = false;
    }
}
