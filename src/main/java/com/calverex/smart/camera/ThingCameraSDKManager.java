/*
 * Keeps one Builder for the whole process, created with the class, so every Builder() call returns
 * the same logger.
 */
package com.calverex.smart.camera;

import android.content.Context;

import com.calverex.smart.android.common.utils.L;

/** The camera SDK's shared settings; its logger writes through the SDK's L. */
public final class ThingCameraSDKManager {
    private static final Builder BUILDER = new Builder();
    /** The app's context, set when the SDK starts; the phone camera that native code opens uses it. */
    public static Context appContext;

    /**
     * Private, so the class only serves its static members.
     */
    private ThingCameraSDKManager() {
    }

    public static Builder Builder() {
        return BUILDER;
    }

    public static final class Builder {
        /**
         * Created with the builder, so getILog never returns null.
         */
        private final ILog iLog = new ILog();

        public ILog getILog() {
            return iLog;
        }
    }

    public static final class ILog {
        public void d(String tag, String msg) {
            L.d(tag, msg);
        }

        public void i(String tag, String msg) {
            L.i(tag, msg);
        }

        public void e(String tag, String msg) {
            L.e(tag, msg);
        }
    }
}
