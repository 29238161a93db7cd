/*
 * Normalizes MAC text by dropping colons and changing case.
 */
package com.calverex.smart.android.device.utils;

import java.util.Locale;

/** BLE address helpers. */
public final class ThingBleUtil {
    private ThingBleUtil() {
    }

    /** "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". */
    public static String toLowMac(String mac) {
        // mac must not be null here, unlike in convertMac.
        return mac.replace(":", "").toLowerCase(Locale.ROOT);
    }

    /** One form for a MAC however written: "aabbccddeeff" and "AA:bb:CC:DD:EE:FF" give "AA:BB:CC:DD:EE:FF"; null gives "". */
    public static String convertMac(String mac) {
        if (mac == null) {
            return "";
        }
        // A colon follows each pair that is not at the end; the odd-length "abc" gives "AB:C".
        return mac.replace(":", "").toUpperCase(Locale.ROOT).replaceAll("(..)(?!$)", "$1:");
    }
}
