/*
 * Hands one result of type T back to its caller.
 */
package com.calverex.sdk.matterlib;

public interface BleCallback<T> {
    void onResult(T result);
}
