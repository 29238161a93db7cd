/*
 * An empty base: the constructor ignores its context, and onDestroy does nothing unless a subclass
 * overrides it.
 */
package com.calverex.smart.android.mvp.model;

import android.content.Context;

/** A model of the SDK, made on a context; onDestroy ends what it has pending. */
public abstract class BaseModel {
    public BaseModel(Context context) {
    }

    public void onDestroy() {
    }
}
