package com.calverex.smart.android.device.utils;

import java.util.Locale;

public final class ThingBleUtil {
    private ThingBleUtil() {
    }

    /** "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". */
    public static String toLowMac(String mac) {
        return mac.replace(":", "").toLowerCase(Locale.ROOT);
    }
}
