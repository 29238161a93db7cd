/*
 * Checks what ThreadPoolMonitor logs under its tag for slow work, both on ThingExecutor's
 * single-thread and caller-runs paths and on a ScheduledThreadPoolExecutorMonitor built directly.
 * Lines are read through ShadowLog and polled, because a latch being released does not mean the
 * monitor has already written its line. Each test starts from a cleared log.
 */
package com.calverex.smart.android.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolMonitorTest {
    /**
     * Sleeps 250 ms. That is long enough to be logged as slow, and it makes the task queued behind
     * it wait between 0.2 and 0.9 s.
     */
    static class SlowTask implements Runnable {
        public void run() {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static List<String> monitorLines() {
        return ShadowLog.getLogsForTag("ThreadPoolMonitor").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    @Test
    public void thingExecutorLogsSlowTasksByTheirOwnClass() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        ThingExecutor.getInstance().executeSingleThread(new SlowTask());
        // Queued behind SlowTask on the single thread, so its log line reports the wait, not the
        // run time.
        ThingExecutor.getInstance().executeSingleThread(done::countDown);
        // The caller-runs task adds no line: only two are expected.
        ThingExecutor.getInstance().excutorCallerRunsPolicy(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Polls for up to about five seconds until both lines are present.
        for (int i = 0; i < 500 && monitorLines().size() < 2; i++) {
            Thread.sleep(10);
        }
        List<String> lines = monitorLines();
        // The slow task, and the quick one that waited behind it.
        assertEquals(2, lines.size());
        // The line names the task by SlowTask's own class name followed by "@", not by a wrapper
        // class.
        assertTrue(lines.get(0), lines.get(0).startsWith("@ThingSingle Task " + SlowTask.class.getName() + "@"));
        // 0\.[2-9] accepts 0.2 to 0.9 seconds, covering the 250 ms sleep with slack but failing at
        // a second or more.
        assertTrue(lines.get(0), lines.get(0).matches(".*executed for 0\\.[2-9].*"));
        assertTrue(lines.get(1), lines.get(1).matches(".*waited for 0\\.[2-9].*"));
    }

    @Test
    public void scheduledExecutorReportsItsQueue() throws Exception {
        ThreadPoolMonitor.ScheduledThreadPoolExecutorMonitor pool = new ThreadPoolMonitor.ScheduledThreadPoolExecutorMonitor("Sched", 1);
        pool.schedule(new SlowTask(), 0, TimeUnit.MILLISECONDS);
        // An hour-delayed task stays queued, so the slow task's line lists exactly one
        // ScheduledFutureTask in workQueue.
        pool.schedule(() -> { }, 1, TimeUnit.HOURS);
        for (int i = 0; i < 500 && monitorLines().isEmpty(); i++) {
            Thread.sleep(10);
        }
        List<String> lines = monitorLines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(",workQueue is [java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask,]"));
        // shutdownNow drops the hour-long task, so the pool's thread does not outlive the test.
        pool.shutdownNow();
    }
}
