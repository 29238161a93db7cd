/*
 * Adds progress reports between a task's start and finish callbacks.
 */
package com.calverex.smart.camera.callback;

/** A task that also reports its progress, in percent. */
public interface ThingProgressiveCallback extends ThingFinishableCallback {
    void onProgress(int progress);
}
