/*
 * Subclasses must supply init and dependencies; isReady defaults to true and needs overriding only
 * to report otherwise.
 */
package com.calverex.sdk.core;

import android.app.Application;

/** A plugin of the SDK, started with the app once PluginManager holds it. */
public abstract class AbstractComponentService {
    public abstract void init(Application application);

    /** Names the plugins that must be started first. */
    public abstract void dependencies();

    /** Whether the plugin can serve; one that says nothing is ready once started. */
    public boolean isReady() {
        return true;
    }
}
