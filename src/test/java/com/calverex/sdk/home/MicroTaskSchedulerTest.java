/*
 * Exercises MicroTaskScheduler and BatchObserver. The scheduler's submit returns the scheduler so
 * tasks can be chained, and its start blocks until every submitted task has run. The observer is
 * driven through two ten-second windows of the main looper's clock before its error log is
 * checked. Latches, a park and the Robolectric looper clock make the timing observable.
 */
package com.calverex.sdk.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class MicroTaskSchedulerTest {
    @Test
    public void startRunsTheTasksInParallelAndReturnsWhenAllHaveRun() {
        MicroTaskScheduler scheduler = new MicroTaskScheduler("home");
        CountDownLatch bothRunning = new CountDownLatch(2);
        AtomicInteger done = new AtomicInteger();
        Runnable task = () -> {
            bothRunning.countDown();
            try {
                // Each waits for the other: only a parallel run gets past this.
                assertTrue(bothRunning.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException ignored) {
            }
            done.incrementAndGet();
        };
        // If the tasks ran one after the other, the first would wait the full five seconds and
        // fail its assertion before incrementing, so done would end below 2.
        scheduler.submit(task).submit(task).start();
        assertEquals(2, done.get());
        scheduler.release();
    }

    @Test
    public void aThrowingTaskStillEndsTheRunAndASecondRunWaitsForItsTasks() throws InterruptedException {
        MicroTaskScheduler scheduler = new MicroTaskScheduler("home");
        // start runs on its own thread, so a start that never returned leaves the thread alive
        // after the five-second join instead of hanging the test.
        Thread run = new Thread(scheduler.submit(() -> {
            throw new IllegalStateException("no answer");
        })::start);
        run.start();
        run.join(5000);
        assertFalse(run.isAlive());

        AtomicInteger done = new AtomicInteger();
        scheduler.submit(() -> {
            // The task parks for about 200 ms, so done is still 0 unless start waited for it.
            LockSupport.parkNanos(200_000_000L);
            done.incrementAndGet();
        }).start();
        assertEquals(1, done.get());
        scheduler.release();
    }

    @Test
    public void batchObserverPrintsCallersAfterTwoOverloadedWindows() {
        BatchObserver observer = BatchObserver.getInstance();
        for (int i = 0; i < 8; i++) {
            observer.recordInvoke();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        observer.recordInvoke();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The log is cleared just before the last call, so only what that call wrote can match the
        // check for an error entry mentioning recordInvoke.
        ShadowLog.clear();
        observer.recordInvoke();
        assertTrue(ShadowLog.getLogsForTag("ThingBatchObserver").stream()
                .anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.contains("recordInvoke")));
    }
}
