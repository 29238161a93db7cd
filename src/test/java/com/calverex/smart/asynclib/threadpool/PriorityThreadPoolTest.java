/*
 * Tests PriorityThreadPool's ordering and sizing. Tasks implementing ITaskPriority wait in the
 * queue ordered by priority(). As the first test shows, the lowest value runs first, whether the
 * task came through execute or submit. The second test shows that the pool raises its core size
 * once queued work passes a threshold relative to the core, returns to the original core when the
 * load drains, and counts each submitted task once.
 */
package com.calverex.smart.asynclib.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PriorityThreadPoolTest {
    static class Task implements Runnable, ITaskPriority {
        final int priority;
        final List<Integer> ran;

        Task(int priority, List<Integer> ran) {
            this.priority = priority;
            this.ran = ran;
        }

        public int priority() {
            return priority;
        }

        public void run() {
            ran.add(priority);
        }
    }

    @Test
    public void higherPriorityTasksRunFirst() throws Exception {
        // Four busy threads; three waiting tasks stay under the growth threshold. One thread is
        // freed first, so it alone takes the waiting tasks.
        PriorityThreadPool pool = new PriorityThreadPool(4, "order");
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            // Only the first blocker has its own latch. The other three share rest and hold their
            // threads until the end.
            CountDownLatch gate = i == 0 ? first : rest;
            pool.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        pool.execute(new Task(9, ran));
        // submit wraps the task, yet priority 1 still runs first, so the priority survives the
        // wrapping.
        pool.submit(new Task(1, ran));
        pool.execute(new Task(5, ran));
        first.countDown();
        // Waits until the freed thread has drained all three before releasing the others, so no
        // second thread can take a task out of order.
        for (int i = 0; i < 500 && ran.size() < 3; i++) {
            Thread.sleep(10);
        }
        rest.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // The order comes from one thread taking the queue lowest value first. The synchronized
        // list only guards the appends.
        assertEquals(List.of(1, 5, 9), ran);
    }

    @Test
    public void coreSizeGrowsUnderLoadAndShrinksAfterAndSubmitsAreCountedOnce() throws Exception {
        PriorityThreadPool pool = new PriorityThreadPool(2, "load");
        CountDownLatch gate = new CountDownLatch(1);
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            futures.add(pool.submit(() -> {
                gate.await();
                return null;
            }));
        }
        // 6 tasks on a core of 2 pass the threshold: the core grows to 3.
        assertEquals(3, pool.getCorePoolSize());
        // Each of the six is counted once, even though submit hands the pool a wrapper rather than
        // the callable.
        assertEquals(6, pool.countAllTasks());
        gate.countDown();
        for (Future<?> f : futures) {
            f.get(5, TimeUnit.SECONDS);
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // After termination every task has left the count.
        assertEquals(0, pool.countAllTasks());
        // With the load gone, the core size is back to the original.
        assertEquals(2, pool.getCorePoolSize());
    }
}
