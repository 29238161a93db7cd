/*
 * Declares no methods of its own; it only nests the controller-ready callback.
 */
package com.calverex.smart.sdk.api;

/** The SDK's Matter part. */
public interface IThingMatterDevicePlugin {
    /** Told when the home's fabric and its device controller are ready. */
    interface DeviceControllerInitCallback {
        void onInitialized();
    }
}
