/*
 * Makes pool threads that share a name prefix and one fixed priority.
 */
package com.calverex.smart.asynclib.schedulers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names the threads "<name>-<n>" and gives them the priority asked for. */
public class CustomThreadFactory implements ThreadFactory {
    private final String name;
    private final int priority;
    private final AtomicInteger count = new AtomicInteger();

    public CustomThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at 0 and incrementAndGet is atomic, so the first thread is "<name>-1"
        // and threads made at the same time never share a number.
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setPriority(priority);
        return thread;
    }
}
