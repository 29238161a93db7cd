/*
 * HomeDataParseTask uses this and wraps model errors as exceptions for onError.
 */
package com.calverex.sdk.home;

/** The answer of a parse or load task, on the task's thread; onComplete follows either one. */
public interface HomeParseCallback<T> {
    void onSuccess(T result);

    void onError(Exception e);

    void onComplete();
}
