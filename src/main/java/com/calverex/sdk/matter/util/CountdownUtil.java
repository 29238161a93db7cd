/*
 * Runs a single delayed callback on the main looper. startCountdown cancels any pending finish and
 * schedules a new one, and stopCountdown cancels it. When the delay runs out, the timeout flag is
 * set and the current listener is told.
 */
package com.calverex.sdk.matter.util;

import android.os.Handler;
import android.os.Looper;

/** One countdown on the main thread: a new start replaces the running one. */
public enum CountdownUtil {
    INSTANCE;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so that removeCallbacks finds the exact object postDelayed
     * scheduled.
     */
    private final Runnable finish = this::finish;
    private volatile boolean timeout;
    private volatile CountdownListener listener;

    public void startCountdown(long millis) {
        handler.removeCallbacks(finish);
        timeout = false;
        handler.postDelayed(finish, millis);
    }

    public void stopCountdown() {
        // Leaves the timeout flag as it was, so isTimeout still reports the earlier outcome.
        handler.removeCallbacks(finish);
    }

    /** Whether the last countdown ran out. */
    public boolean isTimeout() {
        return timeout;
    }

    public void setCountdownListener(CountdownListener listener) {
        this.listener = listener;
    }

    private void finish() {
        timeout = true;
        CountdownListener current = listener;
        if (current != null) {
            current.onCountdownFinish();
        }
    }

    public interface CountdownListener {
        void onCountdownFinish();
    }
}
