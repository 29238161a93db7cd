/*
 * Thin wrappers over ApiParams: one builds the params, and the other adds two post entries to an
 * existing set.
 */
package com.calverex.sdk.bluetooth;

import com.calverex.smart.android.base.ApiParams;

/** Shared helpers for building API request parameters. */
public final class BleLogUtil {
    private BleLogUtil() {
    }

    public static ApiParams createParams(String api, String version, boolean sessionRequire) {
        // Passes the three values straight to ApiParams; nothing is added.
        return new ApiParams(api, version, sessionRequire);
    }

    /** Posts a number and a text under their two keys. */
    public static void putLongAndString(long number, ApiParams apiParams, String numberKey, String textKey, String text) {
        // Both keys are used exactly as given; the number goes in first, then the text.
        apiParams.putPostData(numberKey, number);
        apiParams.putPostData(textKey, text);
    }
}
