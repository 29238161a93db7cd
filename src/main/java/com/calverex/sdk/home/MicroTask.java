package com.calverex.sdk.home;

import com.calverex.smart.android.common.utils.L;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the wrapped task, then counts down the latch if one is set, so a scheduler's latch reaches
 * zero only after every task has returned or thrown.
 */
public class MicroTask implements Runnable {
    public static final String TAG = "MicroTask";
    public CountDownLatch latch;
    public Runnable task;
    public String name = "";

    public MicroTask(Runnable task) {
        this.task = null;
        this.task = task;
    }

    public MicroTask(Runnable task, CountDownLatch latch) {
        this.task = null;
        this.latch = null;
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void run() {
        L.d(TAG, this.name + ":run");
        try {
            this.task.run();
        } finally {
            CountDownLatch countDownLatch = this.latch;
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
    }

    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public void setName(String name) {
        this.name = name;
    }
}
