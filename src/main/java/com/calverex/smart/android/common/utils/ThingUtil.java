/*
 * Compares version strings, read as floats, against a minimum.
 */
package com.calverex.smart.android.common.utils;

/** Small checks shared by the SDK's parts. */
public final class ThingUtil {
    private ThingUtil() {
    }

    /** Whether a device's LAN protocol version, such as "3.4", is at least min; an unreadable one is not. */
    public static boolean checkHgwVersion(String version, float min) {
        try {
            // A null version is false without parsing; "3.3" against 3.3 is true, and "3.10" reads
            // as 3.1.
            return version != null && Float.parseFloat(version) >= min;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
