/*
 * An empty base whose onDestroy does nothing until a subclass overrides it.
 */
package com.calverex.smart.android.mvp.presenter;

/** A presenter of the SDK; onDestroy ends what it has pending. */
public abstract class BasePresenter {
    public void onDestroy() {
    }
}
