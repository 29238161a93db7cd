/*
 * Detects bursts of recordInvoke calls and, once they persist, logs the caller's stack trace for
 * the next few calls. Each call counts toward a loop window. The first call with no check pending
 * schedules loopCheck on the main looper ten seconds later. That check either clears the counters
 * or raises an error count. Two over-limit checks in a row arm invokeCounter, so the following
 * calls print their stacks.
 */
package com.calverex.sdk.home;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calverex.smart.android.common.utils.L;

import java.util.concurrent.atomic.AtomicInteger;

public class BatchObserver {

    private static final long LOOP_INTERVAL_MS = 10_000L;
    private static final int PRINT_COUNT = 3;
    private static final int ERROR_THRESHOLD = 2;
    /**
     * A window counts as an error only with more than 7 calls, so 8 is the first count over the
     * limit.
     */
    private static final int MAX_REQUEST_COUNT_PER_LOOP = 7;
    private final Handler handler;
    private int errorCount = 0;
    private final int checkMessageId;

    private final AtomicInteger invokeCounter = new AtomicInteger(0);

    private final AtomicInteger loopCounter = new AtomicInteger(0);

    private final static class SingletonHolder {
         static final BatchObserver INSTANCE = new BatchObserver();
    }

    public static BatchObserver getInstance() {
        return BatchObserver.SingletonHolder.INSTANCE;
    }


    private BatchObserver() {

        // The instance hash code serves as the message what, so handleLoopMessage claims only this
        // check message.
        checkMessageId =  this.hashCode();

        // loopCheck runs on the main thread, which is the only place errorCount is changed.
        handler = new Handler(Looper.getMainLooper(), msg -> handleLoopMessage(msg));
    }

    private boolean handleLoopMessage(Message msg) {
        if(msg.what == checkMessageId) {
            loopCheck();
            return true;
        }
        return false;
    }

    private void loopCheck() {
        L.d("ThingBatchObserver", "loop count: " + loopCounter.get() + " => max: " + MAX_REQUEST_COUNT_PER_LOOP);
        // Over the limit, the window counter is kept, so the next check sees the running total: 8
        // calls, then 1 more, gives 9 and a second error.
        if(loopCounter.get() > MAX_REQUEST_COUNT_PER_LOOP) {
            L.d("ThingBatchObserver", "detect error");
            errorCount ++;
        } else {
            L.d("ThingBatchObserver", "clear record");
            invokeCounter.set(0);
            loopCounter.set(0);
            errorCount = 0;
        }
        if(errorCount >= ERROR_THRESHOLD) {
            L.d("ThingBatchObserver", "prepare to print");
            errorCount = 0;
            loopCounter.set(0);
            // With 3 here, the next calls decrement to 2 and 1 and print, then reach 0 and stop,
            // so two traces are logged.
            invokeCounter.set(PRINT_COUNT);
        }
    }

    public void recordInvoke() {
        L.d("ThingBatchObserver", "record invoke");
        // Outside print mode the counter is 0 or below, so decrementing keeps it non-positive and
        // nothing is printed.
        if(invokeCounter.decrementAndGet() > 0) {
            StringBuilder sb = new StringBuilder();
            for(StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                sb.append(stackTraceElement.getMethodName()).append(" => ").append( stackTraceElement.getClassName()).append(":").append( stackTraceElement.getLineNumber()).append("\n");
            }
            L.e("ThingBatchObserver", sb.toString());
        }
        if(!handler.hasMessages(checkMessageId)) {
            handler.sendEmptyMessageDelayed(checkMessageId, LOOP_INTERVAL_MS);
        }
        loopCounter.incrementAndGet();
    }
}
