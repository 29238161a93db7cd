/*
 * One shared instance returns the system clock in whole seconds.
 */
package com.calverex.smart.android.network.util;

/** The SDK's clock, which the cloud's and the devices' times are compared with. */
public final class TimeStampManager {
    private static final TimeStampManager INSTANCE = new TimeStampManager();

    private TimeStampManager() {
    }

    public static TimeStampManager instance() {
        return INSTANCE;
    }

    /** Now, in seconds. */
    public long getCurrentTimeStamp() {
        // Integer division drops the milliseconds: 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis() / 1000;
    }
}
