/*
 * Adds only one method, so it fits wherever a MatterActivatorCallback is taken.
 */
package com.calverex.smart.sdk.api;

/** Also hears each stage of the commissioning: 2 network, 3 credentials, 4 cloud activation. */
public interface MatterActivatorExtCallback extends MatterActivatorCallback {
    void onCommissioningStatusUpdate(int status);
}
