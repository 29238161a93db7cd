package com.calverex.sdk.core;

import android.app.Application;

/** A component of the SDK that is registered as the service of the interface it implements. */
public abstract class AbstractComponentService {
    public abstract void dependencies();

    public abstract void init(Application application);
}
