/*
 * Its three calls take no arguments and return nothing.
 */
package com.calverex.smart.sdk.api;

/** A running activation: started once, stopped, then destroyed. */
public interface IThingActivator {
    void start();

    void stop();

    void onDestroy();
}
