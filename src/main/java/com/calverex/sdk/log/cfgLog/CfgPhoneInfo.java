/*
 * Builds a fresh map from android.os.Build on every call, adding extra build fields when asked.
 */
package com.calverex.sdk.log.cfgLog;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** The phone's details that go with a pairing event. */
public final class CfgPhoneInfo {
    private CfgPhoneInfo() {
    }

    /** The OS and model; the full set adds brand, maker and API level. The map is the caller's to add to. */
    public static Map<String, Object> getInfo(boolean full) {
        Map<String, Object> info = new HashMap<>();
        info.put("os", "Android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        if (full) {
            info.put("brand", Build.BRAND);
            info.put("manufacturer", Build.MANUFACTURER);
            // sdkInt goes in as an Integer; every other value is a String.
            info.put("sdkInt", Build.VERSION.SDK_INT);
        }
        return info;
    }
}
