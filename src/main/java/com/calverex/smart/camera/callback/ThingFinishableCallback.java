/*
 * Adds a second callback, for a task's end, to ThingBaseCallback.
 */
package com.calverex.smart.camera.callback;

/** onResponse answers the start of a task, onFinished its end. */
public interface ThingFinishableCallback extends ThingBaseCallback {
    void onFinished(String data, int errCode);
}
