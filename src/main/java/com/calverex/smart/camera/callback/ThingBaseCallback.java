/*
 * Callback for a native call's single answer.
 */
package com.calverex.smart.camera.callback;

/** A native answer: its data and its code, 0 for success. */
public interface ThingBaseCallback {
    void onResponse(String data, int errCode);
}
