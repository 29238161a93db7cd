/*
 * Implemented by callers of home operations and by adapters such as HomeDetailCallbackAdapter,
 * which pass results on.
 */
package com.calverex.sdk.home;

/** The answer to a home operation, on the main thread. */
public interface HomeOperationCallback<T> {
    void onSuccess(T result);

    void onFailure(String errorCode, String errorMessage);
}
