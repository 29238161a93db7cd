/*
 * Finds the current process's name by matching its pid in the running-process list from
 * ActivityManager.
 */
package com.calverex.smart.android.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** The name of the process this runs in, or null when the system doesn't list it. */
    public static String getProcessName(Context context) {
        for (ActivityManager.RunningAppProcessInfo process : context.getSystemService(ActivityManager.class).getRunningAppProcesses()) {
            // The first entry whose pid equals Process.myPid() gives the name.
            if (process.pid == Process.myPid()) {
                return process.processName;
            }
        }
        return null;
    }
}
