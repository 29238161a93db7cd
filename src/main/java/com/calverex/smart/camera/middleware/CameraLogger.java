/*
 * Helpers that finish a log line with an int value.
 */
package com.calverex.smart.camera.middleware;

import com.calverex.smart.android.common.utils.L;

/** Log lines that end on a number, such as the sdk provider. */
public final class CameraLogger {
    private CameraLogger() {
    }

    public static void appendAndLog(StringBuilder sb, int value, String tag) {
        com.google.android.material.internal.a_2.A(sb, String.valueOf(value), tag);
    }

    /**
     * Appends value to the caller's builder, which stays changed, and logs the line at error level
     * under tag.
     */
    public static void logError(StringBuilder sb, int value, String tag) {
        L.e(tag, sb.append(value).toString());
    }
}
