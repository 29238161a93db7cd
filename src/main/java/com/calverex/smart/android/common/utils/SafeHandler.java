/*
 * A Handler bound to the main looper unless a looper is passed in.
 */
package com.calverex.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A Handler whose messages can't crash the looper: a throw is logged. */
public class SafeHandler extends Handler {
    public SafeHandler() {
        super(Looper.getMainLooper());
    }

    public SafeHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Only Exception is caught, so an Error still propagates; after a logged failure the
        // looper goes on to the next message.
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            L.e("SafeHandler", "dispatchMessage failed", e);
        }
    }
}
