/*
 * Lets a compose report its result together with a flag for the second batch. dispatchResult
 * forwards both, while a plain onSuccess counts as the second batch not having come.
 */
package com.calverex.sdk.home;

/** The answer of a compose, with whether its second batch (refs, biz props, configs) came. */
public abstract class HomeComposeCallback<T> implements HomeOperationCallback<T> {
    public abstract void onComposed(T result, boolean secondaryRequestSuccess);

    @Override
    public abstract void onFailure(String errorCode, String errorMessage);

    public void dispatchResult(T result, boolean secondaryRequestSuccess) {
        onComposed(result, secondaryRequestSuccess);
    }

    @Override
    public void onSuccess(T result) {
        onComposed(result, false);
    }
}
