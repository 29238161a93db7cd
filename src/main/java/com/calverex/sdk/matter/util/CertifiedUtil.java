/*
 * Collects tagged commissioning steps in one shared static buffer, one line "tag: message" each,
 * until printLog writes the whole buffer as a single info log and empties it.
 */
package com.calverex.sdk.matter.util;

import com.calverex.smart.android.common.utils.L;

/** The steps of a commissioning, gathered and logged together for certification runs. */
public final class CertifiedUtil {
    private static final StringBuilder LOG = new StringBuilder();

    private CertifiedUtil() {
    }

    /** Adds the step with the time it was reached. */
    public static void recordStep(String tag, String step) {
        // Example: recordStep("pair", "PASE") at time 1000 adds the line "pair: 1000 PASE".
        addLog(tag, System.currentTimeMillis() + " " + step);
    }

    public static synchronized void addLog(String tag, String message) {
        LOG.append(tag).append(": ").append(message).append('\n');
    }

    /** Logs what was gathered, and starts again. */
    public static synchronized void printLog() {
        L.i("CertifiedUtil", LOG.toString());
        LOG.setLength(0);
    }
}
