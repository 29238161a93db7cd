/*
 * Static wrappers that pass the tag and message to android.util.Log at the matching level.
 * String.valueOf turns a null message into the text "null" before it is logged.
 */
package com.calverex.smart.android.common.utils;

import android.util.Log;

/** The SDK's logger, over android.util.Log. */
public final class L {
    private L() {
    }

    /** Whether verbose diagnostics are worth building: the SDK always logs them. */
    public static boolean getLogStatus() {
        // A constant true, so guards on it always build their message.
        return true;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void i(String tag, String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }
}
