/*
 * Reads the phone's default time zone both as its ID and as a signed hours:minutes offset from
 * UTC.
 */
package com.calverex.smart.android.common.utils;

import java.util.TimeZone;

public final class ThingCommonUtil {
    private ThingCommonUtil() {
    }

    /** The phone's time zone, such as "Europe/Berlin". */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** The phone's offset from UTC now, such as "+01:00". */
    public static String getTimeZoneValue() {
        // getOffset at now includes daylight saving; -210 minutes gives "-", 210/60 = 3 and 210%60
        // = 30, so "-03:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
